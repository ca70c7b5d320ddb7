/* Stand-in for the BLE SDK's answer: a park lock paired, unpaired or listed its remote controls. */
package com.soltavex.support.ble.protocol.carport.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

import java.util.List;

public class CarportRemoteResult extends BaseResult {
    /** the remotes paired now */
    private final List<String> remotes;

    public CarportRemoteResult(boolean success, List<String> remotes) {
        super(success);
        this.remotes = remotes;
    }

    public List<String> getRemotes() {
        return remotes;
    }

    @Override
    protected String fields() {
        return ", remotes=" + remotes;
    }
}
