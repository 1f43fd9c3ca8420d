/*
 * Plays a byte payload as 8-bit stereo audio at 44100 Hz on the music stream, using a new thread
 * for each call to a(byte[]). That thread gets the bytes to play from b.a and reports a wait time
 * to session. Then, under a lock shared by all instances, it sets the music volume, replaces the
 * previous AudioTrack, plays, and sleeps for the wait time. a() toggles and b() clears a flag that
 * raises the volume by up to 4 steps.
 */
package com.bbpos.z;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class w extends s {
	private AudioTrack audioTrack;
	private e host;
	private j session;
	private boolean volumeBoost;
	private static final Object lock = new Object();
	
	protected w(e host, j session) {
		this.host = host;
		this.session = session;
	}

	@Override
	protected final void a(byte[] data) {
		Thread thr = new Thread(new Runnable() {
			@Override
			public final void run() {
				int bitsPerSample = a.k;
				int symbolLength = a.l_2;
				
				double sampleRate;
				if (session.b_3) {
					sampleRate = a.g;
				} else {
					sampleRate = 3000;
				}

				// Only at 11025 Hz are both lengths scaled by 3.675 and rounded up, e.g. 10
				// becomes ceil(36.75) = 37.
				if (sampleRate == 11025.0D) {
					bitsPerSample = (int) Math.ceil(bitsPerSample * 3.675D);
					symbolLength = (int) Math.ceil(symbolLength * 3.675D);
				}
				
				byte[] samples = b.a(data, sampleRate, false, bitsPerSample, symbolLength, a.h_2);
				
				// Play time in ms at 88200 bytes per second (44100 Hz, two 8-bit channels), plus
				// 30 ms; e.g. 8820 bytes give 130.
				int delay = 30 + (int) Math.ceil(samples.length * 1000.0D / 88200);
				session.a(delay);
				
				// The sleep below holds the lock for the computed delay, so overlapping calls play
				// one at a time.
				synchronized (w.lock) {
					AudioManager audioManager = (AudioManager) host.b().getSystemService(
							Context.AUDIO_SERVICE);				
					// e.g. a maximum of 15 and a.i of 3 give 12; with the boost that becomes 16,
					// capped to 15.
					int currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - a.i;
					if (volumeBoost) {
						int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						int extraVolume = currentVolume + 4;
						currentVolume = (maxVolume < extraVolume) ? maxVolume : extraVolume;
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
					if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != currentVolume) {
						host.a(e.n.VOLUME_WARNING_NOT_ACCEPTED);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 1);
					}
					
					if (audioTrack != null) {
						try {
							audioTrack.stop();
							audioTrack.release();
							audioTrack = null;
						} catch (Exception e) {
							
						}
					}
					
					// MODE_STATIC needs the whole clip written before play(), so the buffer is at
					// least samples.length.
					int playBufSize = Math.max(AudioTrack.getMinBufferSize(44100,
							AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT),
							samples.length);
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 
							AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
							playBufSize, AudioTrack.MODE_STATIC);
					audioTrack.setStereoVolume(1.0F, 1.0F);
					audioTrack.write(samples, 0, samples.length);
					audioTrack.play();
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		thr.start();
	}
	
	protected final void a() {
		this.volumeBoost = !volumeBoost;
	}
	
	protected final void b() {
		this.volumeBoost = false;
	}
}
