/*
 * Stand-in for the Unity engine's UnityPlayer: the engine is not here. It holds the game's
 * activity and logs each message that Unity would get.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
