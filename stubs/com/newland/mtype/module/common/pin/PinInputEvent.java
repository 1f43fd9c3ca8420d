/*
 * Stand-in for the ME11 card reader's SDK (type 2): com.newland.mtype.module.common.pin.PinInputEvent.
 * Only the name is used (DeviceController and TransferListener name it), so it has no members.
 */
package com.newland.mtype.module.common.pin;

public class PinInputEvent {
}
