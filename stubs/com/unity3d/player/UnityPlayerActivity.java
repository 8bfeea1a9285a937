// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity): like Unity's, it
// makes itself UnityPlayer.currentActivity when created. The manifest names it as the launcher.
// Not part of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
