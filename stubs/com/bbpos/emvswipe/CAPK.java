/*
 * Stand-in for the audio-jack EMV reader SDK's CA public key record (com.bbpos.emvswipe.CAPK).
 * The app only names the type, in listener callbacks that the reader stand-in never makes.
 */
package com.bbpos.emvswipe;

public class CAPK {
}
