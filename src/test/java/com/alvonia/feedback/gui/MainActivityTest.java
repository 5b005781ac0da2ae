/*
 * Robolectric tests of the main screen. Each test starts from a freshly set-up MainActivity,
 * selects toolbar menu items or clicks buttons, and checks which fragment fills R.id.container or
 * which activity was started. The helpers chain: openFromMenu finds the item with menuItem, passes
 * it to onOptionsItemSelected and reads the resulting fragment with current. Some tests change app
 * or InsightCore settings and rely on the screen reading them when it opens.
 */
package com.alvonia.feedback.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;

import com.alvonia.feedback.AppSettings;
import com.alvonia.feedback.BuildConfig;
import com.alvonia.feedback.R;
import com.alvonia.feedback.gui.fragments.ImprintFragment;
import com.alvonia.feedback.gui.fragments.LegalNotesFragment;
import com.alvonia.feedback.gui.fragments.OverviewFragment;
import com.alvonia.feedback.gui.fragments.PerformanceContainerFragment;
import com.alvonia.feedback.gui.fragments.SettingsFragment;
import com.alvonia.feedback.gui.fragments.SpeedtestFragment;
import com.alvonia.feedback.gui.fragments.SpeedtestHistoryFragment;
import com.alvonia.feedback.gui.fragments.TermsFragment;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume and makes it visible, so views
        // and the toolbar exist before any test step.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    private Fragment current() {
        // Fragment transactions committed by a click are applied before the lookup; otherwise the
        // previous fragment could still be found.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private MenuItem menuItem(int itemId) {
        // The main looper's queued tasks run first, so menu contents set up by posted work are
        // present when the item is looked up.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) mActivity.findViewById(R.id.tool_bar)).getMenu();
        MenuItem item = menu.findItem(itemId);
        assertNotNull("menu item " + itemId, item);
        return item;
    }

    private Fragment openFromMenu(int itemId) {
        // A false return, meaning the activity did not handle the item, fails the test before the
        // fragment is checked.
        assertTrue(mActivity.onOptionsItemSelected(menuItem(itemId)));
        return current();
    }

    @Test
    public void startsWithOverviewAndMenu() {
        assertTrue(current() instanceof OverviewFragment);
        assertNotNull(mActivity.findViewById(R.id.buttonSpeedtest));
        assertNotNull(mActivity.findViewById(R.id.buttonNetworkFeedback));
        assertNotNull(mActivity.getSupportActionBar());
        // Called only for its assertion that the Legal Notes item exists in the toolbar menu.
        menuItem(R.id.itemLegalNotes);
    }

    @Test
    public void feedbackScreensOpenFromOverviewAndMenu() {
        mActivity.findViewById(R.id.buttonNetworkFeedback).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call yields the
        // questionnaire's intent.
        Intent started = Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(NetworkFeedbackActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(mActivity.onOptionsItemSelected(menuItem(R.id.itemACQuestionnaire)));
        started = Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ACQuestionnaireActivity.class.getName(), started.getComponent().getClassName());
        // Starting the questionnaire from that exact intent checks that it can be set up with what
        // the main screen passes.
        Robolectric.buildActivity(ACQuestionnaireActivity.class, started).setup();
    }

    @Test
    public void legalNotesShowVersionAndBuild() {
        assertTrue(openFromMenu(R.id.itemLegalNotes) instanceof LegalNotesFragment);
        String text = ((TextView) mActivity.findViewById(R.id.textViewLegalNotes)).getText().toString();
        assertTrue(text, text.contains(BuildConfig.VERSION_NAME));
        assertTrue(text, text.contains(String.valueOf(BuildConfig.VERSION_CODE)));
        // The version placeholder must have been replaced, not left in the text.
        assertEquals(false, text.contains("{VERSION}"));
    }

    @Test
    public void opensSpeedtest() {
        assertTrue(openFromMenu(R.id.itemSpeedtest) instanceof SpeedtestFragment);
        assertNotNull(mActivity.findViewById(R.id.speedGauge));
    }

    @Test
    public void opensSpeedtestHistory() {
        assertTrue(openFromMenu(R.id.itemSpeedtestHistory) instanceof SpeedtestHistoryFragment);
        assertNotNull(mActivity.findViewById(R.id.listViewHistory));
    }

    @Test
    public void opensPerformance() {
        assertTrue(openFromMenu(R.id.itemPerformance) instanceof PerformanceContainerFragment);
    }

    /** Leaving during the first start's loading wait closes the screen without a crash when the wait ends. */
    @Test
    public void performanceLoadingWaitOutlivesTheActivity() {
        assertTrue(openFromMenu(R.id.itemPerformance) instanceof PerformanceContainerFragment);
        // The loading dialog is already on screen right after the performance page opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        mController.pause().stop().destroy();
        // As the platform does when it destroys an activity: the windows it still shows go with it.
        WindowManagerGlobal.getInstance().closeAll(mActivity.getActivityToken(), "MainActivity", "Activity");
        // Six seconds of main-looper time run the tasks scheduled after the activity was
        // destroyed; the test has no assertion, so it fails only if one of them throws.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** Turning monitoring on again in the opt-in dialog activates the performance page at once. */
    @Test
    public void performanceOptInActivatesThePage() {
        AppSettings appSettings = new AppSettings(mActivity);
        // With monitoring off and the first start already done, the page opens showing the
        // inactive text.
        appSettings.setPassiveMonitoringEnabled(false);
        appSettings.setPerformanceInitialized(true);
        assertTrue(openFromMenu(R.id.itemPerformance) instanceof PerformanceContainerFragment);
        TextView availability = (TextView) mActivity.findViewById(R.id.textViewAvailabilityNoData);
        assertEquals(mActivity.getString(R.string.performance_inactive), availability.getText().toString());
        // Confirming the dialog must update the text already shown, without reopening the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(mActivity.getString(R.string.not_enough_data), availability.getText().toString());
    }

    /** Each switch, clicked, turns its parts off or on in InsightCore; a new settings screen shows that. */
    @Test
    public void settingsSwitchesTurnPartsOffAndOn() {
        // Round false turns both switches off, then round true turns them on again; the second
        // round relies on InsightCore keeping the state the first round left.
        for (boolean enabled : new boolean[]{false, true}) {
            assertTrue(openFromMenu(R.id.itemSettings) instanceof SettingsFragment);
            SwitchCompat connectivity = (SwitchCompat) mActivity.findViewById(R.id.switchConnectivityTest);
            SwitchCompat passive = (SwitchCompat) mActivity.findViewById(R.id.switchPassive);
            // A freshly opened settings screen must reflect InsightCore: checked before the first
            // round, unchecked before the second.
            assertEquals(!enabled, connectivity.isChecked());
            assertEquals(!enabled, passive.isChecked());
            connectivity.performClick();
            passive.performClick();
            // The two clicks together must bring all four flags to the round's value.
            InsightSettings settings = InsightCore.getInsightSettings();
            assertEquals(enabled, InsightCore.getConnectivityTestEnabled());
            assertEquals(enabled, InsightCore.getAppUsageServiceEnabled());
            assertEquals(enabled, settings.getServiceEnabled(InsightSettings.COVERAGE_MAPPER_SERVICE_ENABLED));
            assertEquals(enabled, settings.getServiceEnabled(InsightSettings.VOICE_SERVICE_ENABLED));
        }
    }

    @Test
    public void termsGuidButtonCopiesGuid() {
        assertTrue(openFromMenu(R.id.itemTerms) instanceof TermsFragment);
        Button buttonGuid = (Button) mActivity.findViewById(R.id.buttonGuid);
        assertEquals(InsightCore.getGUID(), buttonGuid.getText().toString());
        buttonGuid.performClick();
        // The click copies the GUID to the primary clip, whose first item is compared.
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(InsightCore.getGUID(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void opensImprint() {
        assertTrue(openFromMenu(R.id.itemImprint) instanceof ImprintFragment);
        assertFalse(((TextView) mActivity.findViewById(R.id.textViewImprint)).getText().toString().isEmpty());
    }
}
