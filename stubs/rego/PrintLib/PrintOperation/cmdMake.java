/*
 * Compile-level stand-in for the rego printer SDK's rego.PrintLib.PrintOperation.cmdMake: only the
 * command builder that wifiOperation's field initialisers call. The printer's command bytes are
 * the maker's and are not known here, so it refuses to run; nothing in the app constructs a port.
 */
package rego.PrintLib.PrintOperation;

public class cmdMake {
    public static byte[] makeCommCmd(int command, int arg1, int arg2) {
        throw new UnsupportedOperationException("compile-level stand-in");
    }
}
