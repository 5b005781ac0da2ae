/*
 * Sets up a static information screen. The layout supplies the text, and the toolbar becomes the
 * action bar. The toolbar's current TextView children get the light typeface, and the title and an
 * up arrow are then set on it.
 */
package com.alvonia.feedback.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.helper.UIUtils;

/**
 * Says what the performance monitoring records; opened once when the monitoring is first set up.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        UIUtils.setToolBarTypeface(TYPEFACE.RobotoLight(this), toolbar);
        getSupportActionBar().setTitle(R.string.info_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes this screen, so the user returns to whatever opened it.
        finish();
        return true;
    }
}
