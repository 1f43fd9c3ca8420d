/*
 * Keeps two public flags in step with the broadcasts it receives: whether a wired headset is
 * plugged in and whether a Bluetooth hands-free link (SCO audio or headset profile) is up. The
 * constructor reads the wired state from AudioManager and sets the music stream to full volume,
 * and each wired plug-in event does so again. A wired unplug also clears
 * MfAudioTrack.isplaypoweron. Only actions in the filter it is registered with reach onReceive.
 */
package com.mf.mpos.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    final String TAG = "HeadsetPlugReceiver";
    public boolean isHeadSetConnect = false;
    public boolean isHFPConnect = false;

    final String SYSTEM_DIALOG_REASON_KEY = "reason";
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    AudioManager m_am = null;
    public HeadsetPlugReceiver(AudioManager am) {
        isHeadSetConnect = am.isWiredHeadsetOn();
        m_am = am;

        // max voice
        m_am.setStreamVolume(AudioManager.STREAM_MUSIC,
                m_am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "HeadsetPlugReceiver: " + intent.getAction() + " " + intent.getExtras());
        if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            // Defaults to -1, so a missing extra never counts as connected; only the connected
            // state sets the flag, and other SCO states leave it as it is.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            Log.i(TAG, "HeadsetPlugReceiver state: " + state
                    + " AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED=" + AudioManager.SCO_AUDIO_STATE_CONNECTED);
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                if (!isHFPConnect) {
                    isHFPConnect = true;
                }
                Log.i(TAG, "isHFPConnect = " + isHFPConnect);
            }
        } else if (intent.getAction().equals(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            // Connecting and disconnecting states change nothing; only the final connected or
            // disconnected state updates the flag.
            if (intent.hasExtra(android.bluetooth.BluetoothHeadset.EXTRA_STATE)) {
                int state = intent.getIntExtra(android.bluetooth.BluetoothHeadset.EXTRA_STATE, 0);
                if (state == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                    isHFPConnect = true;
                } else if (state == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                    isHFPConnect = false;
                    Log.i(TAG, "isHFPConnect = " + isHFPConnect);
                }
            } else {
                // Without the extra, the default 0 equals STATE_DISCONNECTED, so this branch
                // always clears the flag.
                int state = intent.getIntExtra(android.bluetooth.BluetoothHeadset.EXTRA_STATE, 0);
                if (state == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                    isHFPConnect = false;
                    Log.i(TAG, "isHFPConnect = " + isHFPConnect);
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // A state extra of 0 means unplugged and 1 means plugged; other values and a missing
            // extra are ignored.
            if (intent.hasExtra("state")) {  
                if (intent.getIntExtra("state", 0) == 0){
                    isHeadSetConnect = false;
                    
                    MfAudioTrack.isplaypoweron=false;
                } else if (intent.getIntExtra("state", 0) == 1) {
                    isHeadSetConnect = true;
                    m_am.setStreamVolume(AudioManager.STREAM_MUSIC,
                            m_am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                }
            }
        }else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {  
            // Only the home key reason is recognised, and it is just logged.
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);  
            if (reason != null) {  
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {  
                    // 短按Home键  
                    Log.i(TAG, "home key press");  
                    
                }   
            } 
        }
    }
}
