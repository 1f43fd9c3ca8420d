/*
 * Stand-in for the N83 card reader on the audio jack (and its driver): an emulator behind
 * DeviceImpl's N83Port seam, with the serial number n83.sn (PresentedCard's properties). It keeps
 * the working keys injected under its transport key (ASCII "00000000", index 1), the PIN length
 * and the order; it waits for the presented card (standin.PresentedCard), reports state 2 (card
 * number read), then takes the PIN the cardholder types on its keypad (card.pin) and reports
 * state 0 with the encrypted track message that Trading.getPassword decrypts:
 *   orderId|PAN|track2|amount|orderInfo|<8-byte ISO-0 PIN block under the PIN key>|
 * space-padded to whole 8-byte blocks and encrypted (ECB) under the track key.
 * A PIN outside the set length counts as no PIN: the block is 8 spaces. A card whose PAN is not
 * 13-19 digits gives state 3 (swipe failed); no card within the operation timeout, state 6.
 */
package cn.welvimex.tech.api.dao.impl;

import standin.PresentedCard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class N83AudioPort implements N83Port {

    private static final byte[] TRANSPORT_KEY = "00000000".getBytes(StandardCharsets.US_ASCII);
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<Integer, String> slots = new HashMap<>();
    private int minPin = 4, maxPin = 12, timeoutSeconds = 60;
    private int state = 6;
    private String orderId, amount, orderInfo;
    private int pinKeyIndex, trackKeyIndex;
    private Thread reading;
    private PresentedCard card;
    private String pinBlock, trackData;

    @Override
    public synchronized int queryState() {
        int answer = state;
        if (state == 2) {
            // The reader has shown the card number; the cardholder now types the PIN.
            enterPin();
        }
        return answer;
    }

    @Override
    public synchronized boolean reset() {
        if (reading != null) {
            reading.interrupt();
        }
        reading = null;
        card = null;
        pinBlock = trackData = null;
        state = 6;
        return true;
    }

    @Override
    public String sn() {
        return PresentedCard.get("n83.sn", "N8300000000001");
    }

    @Override
    public synchronized String cardNo() {
        return card == null ? null : card.pan;
    }

    @Override
    public synchronized String track2() {
        return card == null ? null : card.track2;
    }

    @Override
    public synchronized String trackData() {
        return trackData;
    }

    @Override
    public synchronized String pinBlock() {
        return pinBlock;
    }

    @Override
    public boolean resetMagHead() {
        return true;
    }

    @Override
    public synchronized boolean setPinLength(String pinLength) {
        if (!pinLength.matches("\\d\\d\\d") || pinLength.charAt(1) > pinLength.charAt(2)) {
            return false;
        }
        minPin = pinLength.charAt(1) - '0';
        maxPin = pinLength.charAt(2) - '0';
        return true;
    }

    @Override
    public synchronized int injectKey(int mode, int fkIndex, int keyType, int keyIndex, String key) {
        if (fkIndex != 1) {
            return -4;
        }
        try {
            byte[] data = HexFormat.of().parseHex(key);
            byte[] plain = ede(Cipher.DECRYPT_MODE, TRANSPORT_KEY, Arrays.copyOf(data, data.length - 4));
            byte[] kvc = ede(Cipher.ENCRYPT_MODE, plain, new byte[8]);
            if (!Arrays.equals(kvc, 0, 4, data, data.length - 4, data.length)) {
                return -3;
            }
            keys.put(keyIndex, plain);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public synchronized boolean setOperationTimeout(int seconds) {
        if (seconds <= 0) {
            return false;
        }
        timeoutSeconds = seconds;
        return true;
    }

    @Override
    public synchronized int reqSwipeCard(String orderId, String amount, String orderInfo, int pinKeyIndex, int trackKeyIndex) {
        if (!keys.containsKey(pinKeyIndex) || !keys.containsKey(trackKeyIndex)) {
            return -2;
        }
        if (!String.valueOf(amount).matches("\\d{1,10}(\\.\\d{1,2})?")) {
            return -3;
        }
        reset();
        this.orderId = orderId;
        this.amount = amount;
        this.orderInfo = orderInfo;
        this.pinKeyIndex = pinKeyIndex;
        this.trackKeyIndex = trackKeyIndex;
        state = 1;
        reading = new Thread(this::awaitCard, "N83 reader");
        reading.setDaemon(true);
        reading.start();
        return 0;
    }

    @Override
    public synchronized int writeData(int slot, String data) {
        slots.put(slot, data);
        return data.length();
    }

    private void awaitCard() {
        try {
            PresentedCard presented = PresentedCard.await(timeoutSeconds * 1000L);
            synchronized (this) {
                if (reading == Thread.currentThread()) {
                    card = presented;
                    // A PAN the PIN block can't be built on is an unreadable swipe.
                    state = presented == null ? 6 : presented.pan.matches("\\d{13,19}") ? 2 : 3;
                }
            }
        } catch (InterruptedException e) {
            // reset
        }
    }

    private void enterPin() {
        try {
            byte[] block = "        ".getBytes(StandardCharsets.US_ASCII);
            if (card.pin.matches("\\d{" + minPin + "," + maxPin + "}")) {
                String pan = card.pan.substring(card.pan.length() - 13, card.pan.length() - 1);
                byte[] pinField = HexFormat.of().parseHex((String.format("0%X", card.pin.length()) + card.pin + "FFFFFFFFFFFFFF").substring(0, 16));
                byte[] panField = HexFormat.of().parseHex("0000" + pan);
                for (int i = 0; i < 8; i++) {
                    pinField[i] ^= panField[i];
                }
                block = ede(Cipher.ENCRYPT_MODE, keys.get(pinKeyIndex), pinField);
            }
            byte[] head = (orderId + "|" + card.pan + "|" + card.track2 + "|" + amount + "|" + orderInfo + "|")
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] message = new byte[(head.length + 9 + 7) / 8 * 8];
            Arrays.fill(message, (byte) ' ');
            System.arraycopy(head, 0, message, 0, head.length);
            System.arraycopy(block, 0, message, head.length, 8);
            message[head.length + 8] = '|';
            pinBlock = HEX.formatHex(block);
            trackData = HEX.formatHex(ede(Cipher.ENCRYPT_MODE, keys.get(trackKeyIndex), message));
            state = 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** DES-EDE in ECB with a single (K K K), double (K1 K2 K1) or triple length key. */
    private static byte[] ede(int mode, byte[] key, byte[] data) throws Exception {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            k[i] = key[key.length == 24 ? i : i % 16 % key.length];
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }
}
