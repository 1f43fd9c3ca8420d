/*
 * Stand-in for the rego printer SDK's rego.PrintLib.PrintOperation.cmdMake: only the command
 * builder that wifiOperation's field initialisers call. A command frame has the shape of
 * wifiOperation's own header and bottom frames: 0x1f 0x00, the command, then its two arguments
 * (19 packets taken, 20 free memory, 21 status, 22 packet bottom, 25 escape, 28 paper sensor).
 */
package rego.PrintLib.PrintOperation;

public class cmdMake {
    public static byte[] makeCommCmd(int command, int arg1, int arg2) {
        return new byte[] {0x1f, 0x00, (byte) command, (byte) arg1, (byte) arg2};
    }
}
