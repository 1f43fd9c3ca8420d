/*
 * Stand-in for the card a customer presents to a reader (swiped or inserted). Every reader
 * stand-in in stubs/ reads the presented card from here: system properties of these names, or
 * else stubs/card.properties. A test or a tester sets them before the swipe; with no card.pan
 * set, no card is presented and a reader stand-in waits until the app's own timeout.
 *   card.pan, card.expiry (YYMM), card.service (service code), card.track2 (derived when absent),
 *   card.chip (true: inserted chip card, false: magstripe), card.seq (PAN sequence number),
 *   card.pin (what the cardholder types on a reader that takes the PIN itself)
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public final class PresentedCard {
    public final String pan, expiry, serviceCode, track2, seq, pin;
    public final boolean chip;

    private PresentedCard(String pan) {
        this.pan = pan;
        expiry = get("card.expiry", "3012");
        serviceCode = get("card.service", "101");
        track2 = get("card.track2", pan + "=" + expiry + serviceCode + "0000000000");
        chip = Boolean.parseBoolean(get("card.chip", "false"));
        seq = get("card.seq", "001");
        pin = get("card.pin", "");
    }

    /** The card presented now, or null when none is. */
    public static PresentedCard current() {
        String pan = get("card.pan", "");
        return pan.isEmpty() ? null : new PresentedCard(pan);
    }

    /** Waits up to timeoutMs for a card to be presented; null when none came. */
    public static PresentedCard await(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        PresentedCard card;
        while ((card = current()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return card;
    }

    public static String get(String name, String def) {
        String v = System.getProperty(name);
        if (v != null) {
            return v;
        }
        Properties file = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("card.file", "stubs/card.properties"))) {
            file.load(in);
        } catch (Exception e) {
            return def;
        }
        return file.getProperty(name, def);
    }
}
