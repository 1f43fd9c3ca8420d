/*
 * Compile-level stand-in for the audio-jack EMV reader SDK's obfuscated class com.bbpos.z.e (the
 * host that w.java plays audio for). Only what w.java uses; nothing runs it.
 */
package com.bbpos.z;

import android.content.Context;

abstract class e {
    enum n { VOLUME_WARNING_NOT_ACCEPTED }

    abstract Context b();

    abstract void a(n warning);
}
