/*
 * Sends debug log messages only while a static developer-mode flag is on; it is set to true here.
 * Messages with a null tag or text are dropped.
 */
package com.tortafen.fleetmsinstaller;

import android.util.Log;

public class DebugHelper {
    private static boolean bDeveloperMode = true;

    public static boolean checkOpen(){
        return bDeveloperMode;
    }

    public static void debugLog(String tag, String msg){
        if(tag == null || msg == null){
            return;
        }
        if(!checkOpen()){
            return;
        }
        Log.d(tag, msg);
    }
}
