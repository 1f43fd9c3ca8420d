/*
 * Stand-in for the ME11 card reader's SDK (type 2): com.newland.mtype.event.DeviceEventListener.
 * Only the name is used (DeviceController and TransferListener name it), so it has no members.
 */
package com.newland.mtype.event;

public interface DeviceEventListener<T> {
}
