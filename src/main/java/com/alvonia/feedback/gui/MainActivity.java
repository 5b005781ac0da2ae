package com.alvonia.feedback.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.gui.fragments.LegalNotesFragment;
import com.alvonia.feedback.gui.fragments.OverviewFragment;
import com.alvonia.feedback.gui.fragments.SpeedtestHistoryFragment;
import com.alvonia.feedback.helper.UIUtils;

/**
 * The launcher: hosts the overview and, from its options menu, every other section of the app.
 */
public class MainActivity extends AppCompatActivity implements OverviewFragment.OnButtonClickedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        UIUtils.setToolBarTypeface(TYPEFACE.RobotoLight(this), toolbar);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new OverviewFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemSpeedtestHistory:
                showFragment(new SpeedtestHistoryFragment());
                return true;
            case R.id.itemLegalNotes:
                showFragment(new LegalNotesFragment());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the current section with the given one; Back returns to the previous section.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onSpeedtestButtonClicked() {
    }

    @Override
    public void onNetworkFeedbackButtonClicked() {
    }

    @Override
    public void onACQuestionnaireButtonClicked() {
    }

    @Override
    public void onSettingsButtonClicked() {
    }
}
