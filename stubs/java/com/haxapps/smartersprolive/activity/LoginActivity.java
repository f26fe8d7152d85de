/* Stand-in for the host app's login screen (the host app can't be had here): its layout's views,
   the fields that the activation controller fills, and submit(), which opens the dashboard. */
package com.haxapps.smartersprolive.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.rebrand.tulatino.R;

public class LoginActivity extends Activity {
    EditText etUsername;
    EditText etPassword;
    String username;
    String password;
    String serverUrl;
    String playlistName;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        Spinner portals = findViewById(R.id.iv_server_url);
        portals.setAdapter(ArrayAdapter.createFromResource(this, R.array.portals,
                android.R.layout.simple_spinner_item));
    }

    private void submit() {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(serverUrl)) return;
        startActivity(new Intent(this, DashboardTVActivity.class));
        finish();
    }
}
