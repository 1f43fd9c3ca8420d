/*
 * Stand-in for the ME11 card reader's SDK (type 2): com.newland.me.DeviceManager, the reader
 * itself. The SDK calls that DeviceControllerImpl makes are not visible here, so this whole surface
 * is INVENTED, as small as DeviceControllerImpl needs: connect, disconnect, the connection state and
 * its serial number, one blocking plain (unencrypted) swipe, answered from the presented card (standin.PresentedCard).
 */
package com.newland.me;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.util.concurrent.TimeUnit;

import standin.PresentedCard;

public class DeviceManager {
    /** Invented values. */
    public enum DeviceConnState {
        CONNECTED, DISCONNECTED
    }

    private volatile DeviceConnState state = DeviceConnState.DISCONNECTED;

    public void connect() {
        state = DeviceConnState.CONNECTED;
    }

    public void disconnect() {
        state = DeviceConnState.DISCONNECTED;
    }

    /** The reader's serial number: property me11.sn (see standin.PresentedCard.get). */
    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(PresentedCard.get("me11.sn", "ME1100000000001"));
    }

    public DeviceConnState getDeviceConnState() {
        return state;
    }

    /**
     * Waits up to the timeout for a card to be swiped and returns its track 2 (ASCII bytes) and
     * account number; null when no card came or the wait was interrupted.
     */
    public SwipResult swipPlain(long timeout, TimeUnit unit) {
        if (state != DeviceConnState.CONNECTED) {
            throw new IllegalStateException("reader not connected");
        }
        try {
            PresentedCard card = PresentedCard.await(unit.toMillis(timeout));
            return card == null ? null : new SwipResult(card.track2.getBytes(), card.pan);
        } catch (InterruptedException e) {
            return null;
        }
    }
}
