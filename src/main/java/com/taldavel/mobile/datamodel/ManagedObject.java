/*
 * Keeps an entity's status as a bit set: 2 means not writable, 4 not synced, 0x10 deactivated,
 * 0x20 created on device, and 0x40 hidden. The reset methods replace the whole status and log an
 * error if it was nonzero, so they expect a cleared object. The update methods only OR in a bit
 * and never clear one.
 */
package com.taldavel.mobile.datamodel;

import com.taldavel.mobile.util.LogFile;

public class ManagedObject {

    public boolean isNotSynced() {
        return isNotSynced(this.getStatus());
    }

    public boolean isNotWritable() {
        return isNotWritable(this.getStatus());
    }

    public void resetStatusFromDb(int status) {

        if (_status != 0)
            LogFile.e("MNOB:RSFD:" + _status);

        _status = status;
    }

    public void resetStatusNewlyCreated() {

        if (_status != 0)
            LogFile.e("MNOB:RSNC:" + _status);

        // Created on device and not synced
        _status = 0x20 | 4;
    }

    public void resetStatusReceivedInSync() {

        if (_status != 0)
            LogFile.e("MNOB:RSRS:" + _status);

        // 10 is 8 | 2, so isNotWritable is true and isNotSynced is false.
        _status = 10;
    }

    public static boolean isDeviceCreated(int status) {
        return (status & 0x20) == 0x20;
    }

    public static boolean isNotSynced(int status) {
        return (status & 4) == 4;
    }

    public static boolean isNotWritable(int status) {
        return (status & 2) == 2;
    }

    protected int _status;

    public void clear() {
        _status = 0;
    }

    public int getStatus() {
        return _status;
    }

    public boolean isDeactivated() {
        return (_status & 0x10) == 0x10;
    }

    public void updateStatusDeactivated() {
        _status = _status | 0x10;
    }

    public void updateStatusHidden() {
        _status = _status | 0x40;
    }

    public void updateStatusNotSynced() {
        _status = _status | 4;
    }

    public void updateStatusNotWritable() {
        _status = _status | 2;
    }
}
