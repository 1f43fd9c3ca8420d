/*
 * Compile-level stand-in for the audio-jack EMV reader SDK's obfuscated class com.bbpos.z.a (audio
 * settings read by w.java). Only what w.java uses; the values are not the maker's.
 */
package com.bbpos.z;

final class a {
    static int k;
    static int l_2;
    static int i;
    static double g;
    static boolean h_2;
}
