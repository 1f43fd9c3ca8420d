/*
 * Stand-in for the rego printer SDK's rego.PrintLib.PortOperation.portOp, the port base class of
 * the given btOperation and wifiOperation: only the members they use.
 */
package rego.PrintLib.PortOperation;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class portOp {
    public int ST_STAUS;
    protected InputStream mmInStream;
    protected OutputStream mmOutStream;

    public abstract int openport(String port);

    public abstract int closeport();

    public abstract int sendbuffer(byte[] buffer);

    public abstract int recvbuffer(byte[] buffer);

    public abstract boolean getLocalAdapter();
}
