// Stand-in for Unity's UnityPlayer, which Unity itself hands the plug-in and no registry serves.
// UnitySendMessage writes each message to Android's log, one line each, tag "Unity", as
// "<gameObject>.<method>(<message>)", so that a run or a test reads what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i("Unity", gameObject + "." + method + "(" + message + ")");
  }
}
