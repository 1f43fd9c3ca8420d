/*
 * Static helpers shared by the audio classes: hex dumps to the debug log, a 44-byte WAV header
 * writer, whole-file load and save, storage paths, timestamps, sleeping, and bounded byte copying
 * and byte-to-string conversion. init must run before getFilePath returns a path. I/O and encoding
 * exceptions are caught and printed, so callers see null, empty or partial results instead of
 * errors.
 */
package com.mf.mpos.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MfAudioMisc {
    private static String m_app_data_path;
    private static Context appctx;

    
    /**
     * Keeps only the low 8 bits of each short, e.g. 0x1234 is dumped as 34; len must not exceed
     * buff.length.
     */
    public static void traceHex(String Tag, String tip, short[] buff, int len)
    {
    byte tmp[] = new byte[len];

    for(int i =0; i < len; i ++)
    { 
        tmp[i] = (byte)buff[i];
    }
    traceHex(Tag, tip, tmp, len);
    }

    public static String byte2asc(byte data)
    {
        // Masking with 0xFF maps negative bytes to 0x80-0xFF, e.g. -1 gives FF; one-digit results
        // are zero padded, e.g. 10 gives 0A.
        String hs = Integer.toHexString(data & 0x00FF).toUpperCase();        
        if(hs.length() == 1)
            hs = "0" + hs;
        return hs;
    }
    public static void traceHex(String Tag, String tip, byte[] buff, int len) {
        int col = 16;
        String log = "";
        int tmp = 0;
        Log.d(Tag, tip);

        for (int i = 0; i < len; i++) {
            tmp = buff[i];
            if(tmp < 0)
                tmp += 256;
            String str = Integer.toHexString(tmp).toUpperCase();
            if(tmp < 0x10)
                str = "0" + str;        
            log += str + " ";

            if ((i % col) == (col - 1)) {
                Log.d(Tag, log);
                log = "";
            }
        }
        // log is never null, so this always logs the remainder: an empty line when len is a
        // multiple of 16, zero included.
        if (log != null) {
            Log.d(Tag, log);
        }
    }
    
    /**
     * Every multi-byte field is little-endian, low byte first, e.g. 0x00012345 is written as 45 23
     * 01 00. Bits per sample is fixed at 16 and block align at 4 whatever channels is, while
     * byteRate is written exactly as passed.
     */
    public static void WriteWaveFileHeader(
            FileOutputStream out, long totalAudioLen, long totalDataLen,           
            long longSampleRate, int channels, long byteRate) {
        byte[] header = new byte[44];

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // RIFF size counts the bytes after this field; saveWaveFile passes totalAudioLen plus 36
        // (4 for WAVE, 24 for the fmt chunk, 8 for the data chunk header).
        header[4] = (byte) (totalDataLen & 0xff);// 数据大小
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W';// WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // FMT Chunk
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';// 过渡字节
        // 数据大小
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        // 编码方式
        header[20] = 1; // format = 1
        header[21] = 0;
        // 通道数
        header[22] = (byte) channels;
        header[23] = 0;
        // 采样率，每个通道的播放速度
        header[24] = (byte) (longSampleRate & 0xff);
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        // 音频数据传送速率,采样率*通道数*采样深度/8
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数
        header[32] = (byte) (2 * 16 / 8);
        header[33] = 0;
        // 每个样本的数据位数
        header[34] = 16;
        header[35] = 0;
        // Data chunk
        header[36] = 'd'; // data
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';

        header[40] = (byte) (totalAudioLen & 0xff);
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        try {
            out.write(header, 0, 44);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sizes the array from available() and fills it with a single read; returns null when the file
     * cannot be opened.
     */
    public static byte[] loadWaveFile(String inFilename) {
        FileInputStream in;
        byte[] data = null;
        try {
            in = new FileInputStream(inFilename);
            int length = in.available();
            data = new byte[length];
            in.read(data);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static void saveWaveFile(String outFilename, byte[] data, int sampleRateInHz) {
        FileOutputStream out;
        long totalAudioLen = 0;
        long totalDataLen = totalAudioLen + 36;
        // savewav is false, so the file is outFilename plus .xnv and holds data alone, with no WAV
        // header.
        boolean savewav = false;
        long longSampleRate = 1000;
        int channels = 1;
        long byteRate = 2 * 1000 * channels;
        String fileName = "";
        if (savewav) {
            fileName = outFilename + ".wav";
        } else {
            fileName = outFilename + ".xnv";
        }
        try {
            // Opened without append, so an existing file is overwritten; a null data throws
            // NullPointerException, which is not caught.
            out = new FileOutputStream(fileName, false);
            totalAudioLen = data.length;
            totalDataLen = totalAudioLen + 36;
            if (savewav) {
                WriteWaveFileHeader(out, totalAudioLen, totalDataLen,
                        longSampleRate, channels, byteRate);
            }
            out.write(data);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the application context and the app's internal files directory with a trailing slash.
     */
    public static void init(Context ctx) {
        appctx = ctx.getApplicationContext();
        m_app_data_path = ctx.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getFilePath() {
        return m_app_data_path;
    }


    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        }
        // The result is the external storage root followed by "/audio/", or null when external
        // storage is not mounted.
        if (sdDir == null) {
            return null;
        }
        return sdDir.toString() + "/audio/";

    }

    /**
     * flag is a SimpleDateFormat pattern applied to the current time in the default time zone,
     * e.g. yyyyMMddHHmmss gives 14 digits.
     */
    public static String get_date_time(String flag)
    {
         SimpleDateFormat dateformat = new SimpleDateFormat(flag); 
         Calendar cal = Calendar.getInstance();
         java.util.Date date = new java.sql.Date(cal.getTimeInMillis());
         return dateformat.format(date);
    }
    
    /**
     * An interrupt is printed and swallowed; since sleep clears the interrupt status when it
     * throws, callers cannot see it.
     */
    public static void Sleep(long ms){
        try { 
            Thread.sleep(ms); // 线程休眠
        } catch (InterruptedException e) { 
            e.printStackTrace(); 
        } 
    }
    
    /**
     * Creates only the last directory level, so a missing parent gives false; returns true if the
     * path already exists, even as a plain file.
     */
    public static boolean isFolderExists(String strFolder) {
        File file = new File(strFolder);

        if (!file.exists()) {
            if (file.mkdir()) {
                return true;
            } else
                return false;
        }
        return true;
    }


    public static int memcpy(byte[] dst, byte[] src, int len) {
        return memcpy(dst, 0, src, 0, len);
    }

    /**
     * Copies at most len bytes, clipped to the room in dst after des_i and the bytes left in src
     * after src_i, and returns that count; e.g. dst length 4, des_i 2, src length 10 and len 5
     * copy 2. On a bad index the exception is printed and the clipped count is still returned.
     */
    public static int memcpy(byte[] dst, int des_i, byte[] src, int src_i,
            int len) {
        int copy_len = len;
        try {
            if (copy_len > dst.length - des_i)
                copy_len = dst.length - des_i;
            if (copy_len > src.length - src_i)
                copy_len = src.length - src_i;

            for (int i = 0; i < copy_len; i++) {
                dst[i + des_i] = src[i + src_i];
            }
            return copy_len;
        } catch (Exception e) {
            e.printStackTrace();
            return copy_len;
        }
    }

    @SuppressLint("DefaultLocale")
    public static byte[] getByteArray(byte[] src, int off) {
        return getByteArray(src, off, src.length - off);

    }

    public static byte[] getByteArray(byte[] src, int off, int size) {
        // dst always has size bytes; when src holds fewer after off the tail stays zero, and a
        // negative size throws NegativeArraySizeException.
        byte[] dst = new byte[size];
        memcpy(dst, 0, src, off, size);
        return dst;
    }

    public static String BytesToStr(byte[] buff, int off, int len,String code) {
        String data = "";
        // Returns an empty string when len is zero or less or the charset name is unsupported.
        if (len > 0) {
            byte tmp[] = getByteArray(buff, off, len);
            try {
                data = new String(tmp, code);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public static String BytesToStrByJni(byte[] buff) {
        int len = 0;
        // Treats buff as zero-terminated: the length runs to the first zero byte or to the end,
        // e.g. a 64-byte buffer with 5 bytes before its first zero yields a string from those 5.
        for (int i = 0; i < buff.length && buff[i] != 0; i++) {
            len++;
        }
        if (len >= buff.length)
            len = buff.length;
        return BytesToStr(buff, 0, len,"UTF8");
    }
}
