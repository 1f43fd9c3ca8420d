/*
 * Compile-level stand-in for the audio-jack EMV reader SDK's obfuscated class com.bbpos.z.s, the
 * base of the given w.java (audio output). Only what w.java uses; nothing runs it.
 */
package com.bbpos.z;

abstract class s {
    protected abstract void a(byte[] data);
}
