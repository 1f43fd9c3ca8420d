/*
 * Records 16-bit mono microphone audio at 44100 Hz on a background thread and passes each block
 * read to NativeAudioDecode, putting decoded bytes one by one on queueData for consumers.
 * startRecord sets the flags and, only if no recorder exists, creates the AudioRecord and its
 * thread. stopRecord clears isRecording and waits up to about one second for the thread to set
 * isExit. It then releases the recorder and, if saving was asked for, writes the captured samples
 * to external storage. All state is static and shared by every caller.
 */
package com.mf.mpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.mf.audio.decode.NativeAudioDecode;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MfAudioRecord {

    private static final String LOG_TAG = "mf.audio.record";
    

    //audio var*******************************************************************************
    public static ConcurrentLinkedQueue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();
    /**
     * Raw blocks are kept only when m_comm is set; once more than 100 are queued, the whole queue
     * is cleared.
     */
    public static ConcurrentLinkedQueue<short[]> queueComm = new ConcurrentLinkedQueue<short[]>();
    
    
    private static AudioRecord audioRecord = null;
    private static AudioRecordThread mAudiorecordthread = null;
    private static int sampleRateInHz = 44100;
    private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static int bufSizeInByetes = 0;
    private static volatile boolean isRecording = false;
    private static ArrayList<short[]> listSave = new ArrayList<short[]>();
    private static boolean m_comm = false;
    private static boolean m_save = false;
    private static volatile boolean isExit = false;
    public static int wavTotal = 0;
    public static int bit0Total = 0;
    public static int bit1Total = 0;
    public static int byteTotal = 0;
    public static int dataTotal = 0;
    public static String dataStr = "";
    private static int m_bpsInit = 0;
    private static int m_bpsBase = 1;
    /**
     * Index 0 turns on mode 1 decoding and index 1 turns on mode 2; by default only mode 1 runs.
     * setDecodeFlag stores the caller's array itself, which needs at least two entries.
     */
    private static int m_decodeFlag[] = {1, 0};
    

    public static void setDecodeFlag(int[] flag)
    {
        m_decodeFlag = flag;
    }
    /**
     * Type 2 starts alternating mode (m_bpsInit 0, base 0); any other type fixes the base to that
     * value. Both native decoders are re-initialised with the base.
     */
    public static void setBpsBase(int type)
    {
        if (type == 2) { //2mode bps com
            m_bpsInit = 0;
            m_bpsBase = 0;
            
        } else { //bps base
            m_bpsInit = 1;
            m_bpsBase = type;
        }
        NativeAudioDecode.decode_mode1_init(m_bpsBase);
        NativeAudioDecode.decode_mode2_init(m_bpsBase);
    }
    
    public static int getBpsBase()
    {
        // While m_bpsInit is 0, each call flips the base between 0 and 1, e.g. after setBpsBase(2)
        // the calls return 1, 0, 1. A successful decode sets m_bpsInit to 1 and stops the
        // flipping.
        if(m_bpsInit == 0){
            m_bpsBase = (m_bpsBase+1)%2;
        }
        NativeAudioDecode.decode_mode1_init(m_bpsBase);
        NativeAudioDecode.decode_mode2_init(m_bpsBase);
        return m_bpsBase;
    }
    
    public static void initParam()
    {
        
    }

    public static void initTotal()
    {
        
    }
    public static void startRecord(boolean save,boolean comm) {
        
        m_save = save;
        m_comm = comm;
        isRecording = true;
        listSave.clear();

        initParam();
        initTotal();

        byte[] bver = new byte[64];
        NativeAudioDecode.lib_ver(bver);
        String ver = MfAudioMisc.BytesToStrByJni(bver);
        Log.w(LOG_TAG, "lib ver:" + ver);

        // If a recorder already exists, only the flags change and no new thread starts. Exceptions
        // are printed, so a failed start gives callers no signal.
        if (audioRecord == null) {
            try {

                // Ten times the minimum size in bytes; the thread uses the same number as its
                // count of shorts per read.
                bufSizeInByetes = AudioRecord.getMinBufferSize(sampleRateInHz,
                        channelConfig, audioFormat) * 10;
                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC, sampleRateInHz,
                        channelConfig, audioFormat, bufSizeInByetes);
                mAudiorecordthread = new AudioRecordThread(audioRecord,
                        bufSizeInByetes);
                mAudiorecordthread.start();
            } catch (Exception e) {
                e.printStackTrace();
 
            }
        }
    }

    public static void stopRecord() 
    {        
        // isExit is reset before isRecording is cleared, so the loop waits for this stop, at most
        // 100 times 10 ms. After a timeout only a warning is logged, and the recorder is released
        // anyway.
        isExit = false;
        isRecording = false;
        int count = 100;
        // wait for the record thread to finish
        while (count > 0 && !isExit) {
            count--;
            MfAudioMisc.Sleep(10);
        }
        if (count <= 0) {
            Log.w(LOG_TAG, "stop error");
        }
        try {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
 
        }
        if (m_save) {
            saveData();// save wavefile
            listSave.clear();            
        }
    }

   
    public static void decodeF2FWave(short[] shortArrlist) {
        decodeF2FWave1(shortArrlist);
    }

    private static void decodeF2FWave1(short[] perWave) {

        // Each call gets fresh 4096-byte output buffers; the one-element arrays return the decoded
        // byte counts from the native calls.
        byte[] dataBuff1 = new byte[4096];
        int[] dataCount1 = new int[1];
        byte[] dataBuff2 = new byte[4096];
        int[] dataCount2 = new int[1];
        
        dataCount1[0] = 0;
        dataCount2[0] = 0;
        if(m_decodeFlag[0]==1){
            NativeAudioDecode.decode_mode1_proc(perWave, perWave.length,
                    dataBuff1, dataCount1);
        }
        if(m_decodeFlag[1]==1){
            NativeAudioDecode.decode_mode2_proc(perWave, perWave.length,
                    dataBuff2, dataCount2);
        }
        
        // Mode 1 output takes precedence: mode 2 bytes are queued only when mode 1 decoded none.
        // Either success sets m_bpsInit to 1, freezing the base that getBpsBase returns.
        if (dataCount1[0] > 0) {
            for(int i = 0; i < dataCount1[0];i ++){
                queueData.add(dataBuff1[i]);
            }
   
            MfAudioMisc.traceHex(LOG_TAG, "recv data1:", dataBuff1, dataCount1[0]);
            m_bpsInit = 1;
            
        } else if (dataCount2[0] > 0) {
            for(int i = 0; i < dataCount2[0];i ++){
                queueData.add(dataBuff2[i]);
            }
            
            MfAudioMisc.traceHex(LOG_TAG, "recv data2:", dataBuff2, dataCount2[0]);
            m_bpsInit = 1;
        }

    }

    

    /**
     * Writes all saved blocks as 16-bit little-endian samples, e.g. 0x1234 becomes 34 12, to a
     * file named by the current time under the audio folder on external storage. Nothing is
     * written when external storage is not mounted.
     */
    private static void saveData() 
    {
        int total = 0;
        int size = listSave.size();
        for (int i = 0; i < size; i++) {
            short[] shortArrlist = listSave.get(i);
            total += shortArrlist.length;
        }

        byte buff[] = new byte[total * 2];
        total = 0;

        // Only logs if blocks were added after the sizes were summed; just the first size blocks
        // are copied, which matches the buffer size.
        if (size != listSave.size()) {
            Log.w(LOG_TAG, "save error");
        }
        for (int i = 0; i < size; i++) {
            short[] shortArrlist = listSave.get(i);
            for (int n = 0; n < shortArrlist.length; n++) {
                buff[total + 1] = (byte) ((shortArrlist[n] >> 8) & 0xff);
                buff[total] = (byte) ((shortArrlist[n]) & 0xff);
                total += 2;
            }
        }
        String fileName = MfAudioMisc.get_date_time("yyyyMMddHHmmss");
        String filePath = MfAudioMisc.getSDPath();
        if (filePath == null) {
            return;
        }
        MfAudioMisc.isFolderExists(filePath);
        MfAudioMisc.saveWaveFile(filePath + fileName, buff, sampleRateInHz);
    }

    private static class AudioRecordThread extends Thread {
        private AudioRecord mAudioRecord;
        private int mLen;

        public AudioRecordThread(AudioRecord audiorecord, int bufSize) {
            this.mAudioRecord = audiorecord;
            mLen = bufSize;
        }

        @Override
        public void run() {
            try {
                short[] rbuf = new short[mLen];
                mAudioRecord.startRecording();

                while (isRecording) {
                    int rlen = mAudioRecord.read(rbuf, 0, mLen);
                    if (rlen > 0) {
                        // Copied so each queued or saved block keeps its own array while rbuf is
                        // reused; reads returning zero or an error code are skipped.
                        short[] tmpBuf = new short[rlen];
                        System.arraycopy(rbuf, 0, tmpBuf, 0, rlen);
                        wavTotal += rlen;
                        if (m_save)
                            listSave.add(tmpBuf);
                        if (m_comm) {
                            queueComm.add(tmpBuf);
                            if (queueComm.size() > 100) {
                                queueComm.clear();
                            }
                        }
                        decodeF2FWave(tmpBuf);
                    }
                }
            } catch (Throwable error) {
                String err = error.toString();
                Log.e(LOG_TAG, err);
            }
            // Set on normal exit and after any Throwable, so stopRecord stops waiting either way.
            isExit = true;
        }
    }


}
