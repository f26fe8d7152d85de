/* Stand-in for the host app's start screen (the host app can't be had here):
   it opens the host login screen and finishes. */
package com.andyhax.haxlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.haxapps.smartersprolive.activity.LoginActivity;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
