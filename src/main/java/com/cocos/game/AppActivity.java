package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity and the app's start. The Cocos engine that draws the game inside it is
 * not part of this project.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MyService.class));
        PhoneUsageStats phoneUsageStats = new PhoneUsageStats(this);
        if (!phoneUsageStats.checkForPermission()) {
            phoneUsageStats.applyPermission(phoneUsageStats.getRequestCode());
        }
    }
}
