/*
 * Stand-in for LitePal's base class of persisted entities (see org.litepal.LitePal).
 */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    private transient long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean save() {
        id = LitePal.save(this);
        return id > 0;
    }
}
