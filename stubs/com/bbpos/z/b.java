/*
 * Compile-level stand-in for the audio-jack EMV reader SDK's obfuscated class com.bbpos.z.b (the
 * encoder of data into audio samples used by w.java). Only what w.java uses; nothing runs it.
 */
package com.bbpos.z;

final class b {
    static byte[] a(byte[] data, double sampleRate, boolean flag, int bitsPerSample, int symbolLength, boolean h) {
        throw new UnsupportedOperationException("compile-level stand-in");
    }
}
