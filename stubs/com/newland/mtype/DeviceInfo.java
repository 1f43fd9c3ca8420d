/*
 * Stand-in for the ME11 card reader's SDK (type 2): com.newland.mtype.DeviceInfo, what the reader
 * tells of itself. Only the serial number is read (INVENTED getter).
 */
package com.newland.mtype;

public class DeviceInfo {
    private final String sn;

    public DeviceInfo(String sn) {
        this.sn = sn;
    }

    public String getSN() {
        return sn;
    }
}
