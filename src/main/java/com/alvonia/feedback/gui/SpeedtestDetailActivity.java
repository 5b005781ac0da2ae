/*
 * Shows a speedtest detail screen: it inflates its layout, installs the layout's toolbar as the
 * action bar with an up arrow and a light Roboto title font, and closes itself when that arrow is
 * tapped. The public EXTRA_ constants are key names other code can put on the launching intent,
 * though onCreate itself reads no extras.
 */
package com.alvonia.feedback.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.helper.UIUtils;

public class SpeedtestDetailActivity extends AppCompatActivity {

    public static final String EXTRA_SPEEDTESTID = "EXTRA_SPEEDTESTID";
    public static final String EXTRA_DOWNLOAD = "EXTRA_DOWNLOAD";
    public static final String EXTRA_UPLOAD = "EXTRA_UPLOAD";
    public static final String EXTRA_PING = "EXTRA_PING";
    public static final String EXTRA_CONNECTIONTYPE = "EXTRA_CONNECTIONTYPE";
    public static final String EXTRA_LONGITUDE = "EXTRA_LONGITUDE";
    public static final String EXTRA_LATITUDE = "EXTRA_LATITUDE";
    public static final String EXTRA_TIMESTAMP = "EXTRA_TIMESTAMP";

    public SpeedtestDetailActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speedtest_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // This must run before getSupportActionBar, which returns the toolbar installed here;
        // otherwise the two calls below would have no action bar to configure.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        UIUtils.setToolBarTypeface(TYPEFACE.RobotoLight(this), toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            // The up arrow finishes this activity, which returns to whatever screen lies below it
            // on the back stack, and true marks the event as handled.
            case android.R.id.home:
                finish();
                returnValue =  true;
                break;
            default:
                returnValue =  super.onOptionsItemSelected(item);
                break;
        }

        return (returnValue);
    }

}
