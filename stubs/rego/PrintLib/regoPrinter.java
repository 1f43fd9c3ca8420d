/*
 * Stand-in for the rego printer SDK's rego.PrintLib.regoPrinter: only the debug log that the given
 * btOperation and wifiOperation write to.
 */
package rego.PrintLib;

import android.util.Log;

public class regoPrinter {
    public static void printDebug(String msg) {
        Log.d("regoPrinter", msg);
    }
}
