/*
 * Starts on the overview section and swaps other sections into one container as the overview's
 * buttons or the options menu ask, putting each swap on the back stack. Questionnaires and network
 * feedback open as separate activities instead. Until the terms are acknowledged in AppSettings,
 * every creation also shows the terms dialog. It receives the performance library's callbacks too:
 * detail-view changes go to the performance section only while that section is shown, and
 * info-icon texts open a one-button dialog.
 */
package com.alvonia.feedback.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alvonia.feedback.AppSettings;
import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.gui.fragments.ImprintFragment;
import com.alvonia.feedback.gui.fragments.LegalNotesFragment;
import com.alvonia.feedback.gui.fragments.OverviewFragment;
import com.alvonia.feedback.gui.fragments.PerformanceContainerFragment;
import com.alvonia.feedback.gui.fragments.SettingsFragment;
import com.alvonia.feedback.gui.fragments.SpeedtestFragment;
import com.alvonia.feedback.gui.fragments.SpeedtestHistoryFragment;
import com.alvonia.feedback.gui.fragments.TermsFragment;
import com.alvonia.feedback.helper.UIUtils;
import com.alvonia.feedback.panel.PanelRegistrationManager;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.performancelibrary.data.Types;
import com.alvonia.insight.performancelibrary.interfaces.OnDetailViewListener;
import com.alvonia.insight.performancelibrary.interfaces.OnInfoIconClickedListener;

/**
 * The launcher: hosts the overview and, from its options menu, every other section of the app.
 */
public class MainActivity extends AppCompatActivity implements OverviewFragment.OnButtonClickedListener,
        OnDetailViewListener, OnInfoIconClickedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        UIUtils.setToolBarTypeface(TYPEFACE.RobotoLight(this), toolbar);

        // Adds the overview only on a fresh start. After recreation the fragment manager restores
        // the sections itself, and adding here would stack a second overview over them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new OverviewFragment()).commit();
        }

        // The check runs on every creation, so a dismissed terms dialog comes back on the next
        // one, including after a recreation, until Ok is pressed.
        if (!new AppSettings(this).getAckTerms()) {
            showTermsDialog();
        }
    }

    /**
     * Shows the terms until the user accepts them; accepting registers the GUID with the panel.
     */
    private void showTermsDialog() {
        // A plain Dialog without a title bar, filled from the app's own layout, so the title, text
        // and buttons can all take the light typeface.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_message);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(TYPEFACE.RobotoLight(this));
        textViewTitle.setText(R.string.menu_terms);

        TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
        textViewContent.setTypeface(TYPEFACE.RobotoLight(this));
        // The terms string carries HTML markup, which fromHtml turns into styled text.
        textViewContent.setText(Html.fromHtml(getString(R.string.terms)));

        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setTypeface(TYPEFACE.RobotoLight(this));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and stores nothing, so the terms are asked again
                // next time.
                dialog.dismiss();
            }
        });

        Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
        buttonOk.setTypeface(TYPEFACE.RobotoLight(this));
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The acknowledgement is stored before registration. getGUID reads InsightCore's
                // settings, so InsightCore must have been initialized before this button can be
                // pressed.
                new AppSettings(MainActivity.this).setAckTerms(true);
                PanelRegistrationManager.registerGuid(InsightCore.getGUID());
            }
        });

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items reuse the overview-button handlers where they exist, so both routes reach the
        // same section or activity. Unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.itemSpeedtest:
                onSpeedtestButtonClicked();
                return true;
            case R.id.itemSpeedtestHistory:
                showFragment(new SpeedtestHistoryFragment());
                return true;
            case R.id.itemPerformance:
                showFragment(new PerformanceContainerFragment());
                return true;
            case R.id.itemACQuestionnaire:
                onACQuestionnaireButtonClicked();
                return true;
            case R.id.itemSettings:
                showFragment(new SettingsFragment());
                return true;
            case R.id.itemTerms:
                showFragment(new TermsFragment());
                return true;
            case R.id.itemImprint:
                showFragment(new ImprintFragment());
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
        // Each call shows a freshly created section. addToBackStack(null) records the replacement
        // without a name, so each Back press undoes one step until the overview is reached again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onSpeedtestButtonClicked() {
        showFragment(new SpeedtestFragment());
    }

    @Override
    public void onNetworkFeedbackButtonClicked() {
        startActivity(new Intent(this, NetworkFeedbackActivity.class));
    }

    @Override
    public void onACQuestionnaireButtonClicked() {
        startActivity(new Intent(this, ACQuestionnaireActivity.class));
    }

    @Override
    public void onSettingsButtonClicked() {
        showFragment(new SettingsFragment());
    }

    /**
     * The performance page, if it is the section shown.
     */
    private PerformanceContainerFragment performanceContainer() {
        // Looks at whatever currently fills the container. It returns null when that is another
        // section or nothing, and the callers below check for that.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof PerformanceContainerFragment ? (PerformanceContainerFragment) fragment : null;
    }

    @Override
    public void onDetailViewOpened(Types type) {
        // The type is ignored, and only the opened or closed state is passed on. The event is
        // dropped when the performance section is not the one shown.
        if (performanceContainer() != null) {
            performanceContainer().detailViewOpened();
        }
    }

    @Override
    public void onDetailViewClosed(Types type) {
        if (performanceContainer() != null) {
            performanceContainer().detailViewClosed();
        }
    }

    /**
     * The performance screens' explanations, shown in the app's own message dialog.
     */
    @Override
    public void onInfoIconClicked(Types type, String header, String text) {
        // Same dialog pattern as the terms dialog, but with the single-button layout and with the
        // header and text supplied by the library.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_message_single);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(TYPEFACE.RobotoLight(this));
        textViewTitle.setText(header);

        TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
        textViewContent.setTypeface(TYPEFACE.RobotoLight(this));
        textViewContent.setText(text);

        Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel closes the dialog as Back would. No cancel listener is set, so nothing
                // else happens.
                dialog.cancel();
            }
        });

        dialog.show();
    }
}
