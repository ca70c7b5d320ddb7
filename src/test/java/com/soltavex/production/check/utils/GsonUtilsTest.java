/*
 * Checks GsonUtils.GsonToBean on one reply: a JSON null for a String field becomes "", and a lone
 * object where a List is declared becomes a one-item list.
 */
package com.soltavex.production.check.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

/** GsonToBean reads a server reply with its null-string and list rules. */
public class GsonUtilsTest {

    static class Item {
        String name;
    }

    static class Reply {
        String note;
        List<Item> items;
    }

    @Test
    public void readsNullAsEmptyAndOneObjectAsAList() {
        Reply reply = GsonUtils.GsonToBean("{\"note\":null,\"items\":{\"name\":\"a\"}}", Reply.class);
        assertEquals("", reply.note);
        assertEquals(1, reply.items.size());
        assertEquals("a", reply.items.get(0).name);
    }
}
