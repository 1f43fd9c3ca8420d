/*
 * Compile-level stand-in for the audio-jack EMV reader SDK's obfuscated class com.bbpos.z.j (the
 * session w.java reports to). Only what w.java uses; nothing runs it.
 */
package com.bbpos.z;

abstract class j {
    boolean b_3;

    abstract void a(int delay);
}
