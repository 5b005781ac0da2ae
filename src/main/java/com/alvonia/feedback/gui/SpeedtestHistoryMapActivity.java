/*
 * Hosts the history map layout in an activity whose toolbar becomes the action bar, with an up
 * arrow and a light Roboto title, and finishes when the arrow is tapped.
 */
package com.alvonia.feedback.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.helper.UIUtils;

/**
 * Displays the speedtest history on a map.
 */

public class SpeedtestHistoryMapActivity extends AppCompatActivity {

    public SpeedtestHistoryMapActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speedtest_history_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The toolbar has to be installed first, because getSupportActionBar below returns it.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        UIUtils.setToolBarTypeface(TYPEFACE.RobotoLight(this), toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            // Finishing, rather than navigating to a parent, returns to the previous screen; all
            // other items fall through to the default handling.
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
