/* Stand-in for the host app's dashboard (the host app can't be had here): a plain screen. */
package com.haxapps.smartersprolive.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DashboardTVActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        TextView title = new TextView(this);
        title.setText("Dashboard");
        setContentView(title);
    }
}
