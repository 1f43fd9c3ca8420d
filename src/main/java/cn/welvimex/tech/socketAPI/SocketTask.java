/*
 * Sends one byte message over a new TCP socket on a background thread and returns the reply as a
 * hex string. The callbacks run on the UI thread: onstart from onPreExecute, then onSucess with
 * the hex text, or onFailure when the text is empty or the task is cancelled. doSend opens each
 * connection, uses it once and closes it. Any exception is logged and becomes an empty result.
 */
package cn.welvimex.tech.socketAPI;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Utility;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketTask extends AsyncTask<Object, Object, Object> {

    private Context context;

    /**
     * Created in the constructor and passed to every callback; this class never shows or dismisses
     * it.
     */
    private ProgressDialog mProgressBar;

    private SocketAPICallbackRoot socketAPICallbackRoot;

    private byte[] sendData;

    private Socket socket = null;

    private OutputStream outStream = null;

    private InputStream inStream = null;

    /**
     * doSend sets this to false on the first poll, so its outer read loop runs only once.
     */
    private boolean waitResponse = true;

    /**
     * Default values only; the constructor always replaces IP and PORT.
     */
    private String IP = "203.0.113.10";
    private int PORT = 9182;

    /**
     * The connect timeout and the read timeout once the reply has begun, in milliseconds (60 s).
     */
    private int TASK_TIME_OUT = 60 * 1000;

    @SuppressWarnings("deprecation")
    public SocketTask(Context context, SocketAPICallbackRoot sc, byte[] sendData, String IP, int PORT) {

        this.context = context;

        this.socketAPICallbackRoot = sc;

        this.sendData = sendData;

        this.IP = IP;

        this.PORT = PORT;

        // Needs a Context whose resources hold request_dialog_mes.
        createProgressDialog();

    }

    private void createProgressDialog() {
        mProgressBar = new ProgressDialog(context);
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressBar.setMessage(context.getResources().getString(R.string.request_dialog_mes));
        mProgressBar.setIndeterminate(false);
        mProgressBar.setCancelable(true);
    }

    @Override
    protected void onPreExecute() {
        socketAPICallbackRoot.onstart(mProgressBar);
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        return doSend(sendData);
    }

    @Override
    protected void onPostExecute(Object result) {
        Logs.i("==onPostExecute=====IP=" + IP);
        Logs.i("==onPostExecute=====PORT=" + PORT);
        Logs.i("===onPostExecute===result===" + result.toString());
        // doSend returns "" both after an exception and when no reply arrived, so both cases reach
        // onFailure.
        if (!Utility.isEmpty(result.toString())) {
            socketAPICallbackRoot.onSucess((String) result, mProgressBar);
        } else {
            socketAPICallbackRoot.onFailure("联网发生错误", mProgressBar);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask calls this instead of onPostExecute after a cancel, so the callback still
        // receives one final result.
        socketAPICallbackRoot.onFailure("用户取消", mProgressBar);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
    }

    private String doSend(byte[] querybyte) {
        // Stays "" unless a reply is read in full and converted.
        String strResponseBody = "";
        try {
            // 发送数据
            Logs.v("发送的data========" + CryptoUtil.byteArr2HexStr(querybyte));
            socket = new Socket();
            socket.connect(new InetSocketAddress(IP, PORT), TASK_TIME_OUT);
            // A reply that stops short of its length fails after this long instead of hanging.
            socket.setSoTimeout(TASK_TIME_OUT);

            outStream = socket.getOutputStream();
            inStream = socket.getInputStream();
            outStream.write(querybyte);
            outStream.flush();
            // On the first inner pass, useTime is 1, so the else branch sets waitResponse to false
            // and this loop does not repeat.
            while (waitResponse) {
                int size = 0;
                int useTime = 0;
                // poll once per second for up to 60 seconds until data is available
                while (size == 0) {
                    // Example: if bytes first appear on the third poll, size becomes positive, the
                    // loop ends after the third one-second sleep, about 3 s in. If nothing
                    // arrives, the break at useTime 60 leaves size at 0.
                    size = inStream.available();
                    useTime++;
                    Thread.sleep(1000);
                    if (useTime == 60) {
                        break;
                    } else {
                        waitResponse = false;
                    }
                }
                // If no data arrived, size is 0 and the hex result is empty, which counts as
                // failure. Otherwise the reply is read whole: its 2-byte length, then that many
                // bytes, which may come in more than one segment.
                DataInputStream in = new DataInputStream(inStream);
                // readUnsignedShort reads a big-endian length from 0 to 65535. Example: header
                // bytes 0x01 0x05 give 261, so the array holds 263 bytes.
                byte[] bodyByte = new byte[size == 0 ? 0 : 2 + in.readUnsignedShort()];
                if (size > 0) {
                    // Puts back the two header bytes that were consumed, high byte first, so the
                    // hex result begins with the length (for example "0105").
                    bodyByte[0] = (byte) ((bodyByte.length - 2) >> 8);
                    bodyByte[1] = (byte) (bodyByte.length - 2);
                    in.readFully(bodyByte, 2, bodyByte.length - 2);
                }
                strResponseBody = CryptoUtil.byteArr2HexStr(bodyByte);
            }
            outStream.close();
            inStream.close();
            socket.close();
        } catch (Exception e) {
            Logs.e(e.toString());
        }
        return strResponseBody;

    }
}
