/*
 * Compile-level stand-in for the rego printer SDK's rego.PrintLib.regoPrinter: only the debug log
 * that the given btOperation and wifiOperation write to. Nothing in the app prints.
 */
package rego.PrintLib;

import android.util.Log;

public class regoPrinter {
    public static void printDebug(String msg) {
        Log.d("regoPrinter", msg);
    }
}
