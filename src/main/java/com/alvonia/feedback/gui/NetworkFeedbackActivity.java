/*
 * Runs a three-step network problem questionnaire on a ViewFlipper: problem type, then location,
 * then frequency, followed by a summary page with a free-text comment and a send button. The State
 * field mState moves in step with the flipper's displayed child, and it drives the headline and
 * back navigation. A NetworkFeedbackManager session is started when the activity is created,
 * listens only while the activity is resumed, and is ended on send or cancelled when the user
 * backs out of the first page. For a slow-data-connection problem, the activity offers a single
 * speedtest before the summary, acting as its own ISpeedtestListener so that engine callbacks
 * update a progress dialog on the UI thread until a terminal status opens the summary.
 */
package com.alvonia.feedback.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.data.NetworkFeedbackQA;
import com.alvonia.feedback.gui.networkfeedback.NetworkFeedbackMenuAdapter;
import com.alvonia.feedback.gui.networkfeedback.NetworkFeedbackMenuEntry;
import com.alvonia.feedback.helper.UIUtils;
import com.alvonia.insight.manager.NetworkFeedbackManager;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class renders an activity displaying the available options for creating
 * a network quality feedback. This could for example be user-rated quality or 
 * reasons for dropped calls.
 */
public class NetworkFeedbackActivity extends AppCompatActivity implements ISpeedtestListener {

    // ------------------------------------- Attributes ------------------------------------

    /**
     * The view flipper for controlling which menu is visible
     */
    private ViewFlipper mViewFlipper;

    /**
     * Feedback Manager
     */
    private NetworkFeedbackManager mNetworkFeedbackManager;

    /**
     * Current state
     */
    private State mState;

    /**
     * Headline textview
     */
    private TextView mTextViewHeadline;

    /**
     * Question 1 ListView
     */
    private ListView mListViewQuestionnaireKindOfProblem;

    /**
     * Question 2 ListView
     */
    private ListView mListViewQuestionnaireWhere;

    /**
     * Question 3 ListView
     */
    private ListView mListViewQuestionnaireHowOften;

    /**
     * Selected problem id
     */
    private int mProblemType;

    /**
     * Selected location type
     */
    private int mLocationType;

    /**
     * SElected frequency type
     */
    private int mFrequencyType;

    /**
     * Comment text field
     */
    private EditText mEditComment;

    /**
     * Summary date
     */
    private TextView textViewDate;


    /**
     * Summary type
     */
    private TextView textViewType;


    /**
     * Summary location
     */
    private TextView textViewLocation;

    /**
     * Summary frequency
     */
    private TextView textViewFrequency;


    /**
     * Custom progressbar for the speedtest
     */
    private ProgressBar mProgressBarSpeedtest;

    /**
     * The TextView displaying the progress of the speedtest
     */
    private TextView mTextViewSpeedtestProgress;


    /**
     * Custom dialog for speedtest
     */
    private Dialog mSpeedtestDialog;

    /**
     * Set to true once a speedtest reaches ABORTED, END or ERROR, and never reset while this
     * activity lives, so going back from the summary and picking a frequency again goes straight
     * to the summary without offering the test a second time.
     */
    private boolean hasSpeedtest = false;

    // ------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds all four flipper pages up front and wires their listeners. Each list click stores
        // the chosen entry's value, then advances mState and the flipper child together (0 Home, 1
        // Where, 2 HowOften, 3 Summary), so the child indexes used here must match the child order
        // in the layout.
        super.onCreate(savedInstanceState);

        // Set state
        mState = State.Home;

        // Build UI
        setContentView(R.layout.activity_network_feedback);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The action bar exists because the toolbar was installed just above; its up arrow arrives
        // in onOptionsItemSelected as android.R.id.home and is routed to goBack.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        UIUtils.setToolBarTypeface(TYPEFACE.RobotoLight(this), toolbar);

        // Init feedback manager
        mNetworkFeedbackManager = new NetworkFeedbackManager(getApplicationContext(), "P3_NETWORK_FEEDBACK");
        // Opens the feedback session that showThankYou closes with endFeedback, or that goBack
        // discards with cancelFeedback; listening is switched on separately in onResume, which
        // runs after onCreate.
        mNetworkFeedbackManager.startFeedback();

        // ------------------------------------ Questionnaire ----------------------------------------

        // Setup viewflipper
        mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        // Forward navigation slides in from the right; goBack swaps to the reverse pair only for
        // its own transition and then restores these.
        mViewFlipper.setInAnimation(this, R.anim.in_right);
        mViewFlipper.setOutAnimation(this, R.anim.out_left);


        // Get headline
        mTextViewHeadline = (TextView) findViewById(R.id.textViewHeadline);
        mTextViewHeadline.setTypeface(TYPEFACE.RobotoBold(this));
        // Matches the initial Home state; later headline changes go through setHeadline and
        // showSummary.
        mTextViewHeadline.setText(R.string.networkfeedback_headline_problemtype);


        // List view for selecting which kind of problem occurred
        mListViewQuestionnaireKindOfProblem = (ListView) findViewById(R.id.listViewQuestionnaireKindOfProblem);


        // List view for selecting where it occurred
        mListViewQuestionnaireWhere = (ListView) findViewById(R.id.listViewQuestionnaireWhere);


        // List view for selecting how often it occurred
        mListViewQuestionnaireHowOften = (ListView) findViewById(R.id.listViewQuestionnaireHowOften);


        // Text views for showing summary
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewDate.setTypeface(TYPEFACE.RobotoLight(this));
        textViewType = (TextView) findViewById(R.id.textViewType);
        textViewType.setTypeface(TYPEFACE.RobotoLight(this));
        textViewLocation = (TextView) findViewById(R.id.textViewLocation);
        textViewLocation.setTypeface(TYPEFACE.RobotoLight(this));
        textViewFrequency = (TextView) findViewById(R.id.textViewFrequency);
        textViewFrequency.setTypeface(TYPEFACE.RobotoLight(this));

        // Text views for showing summary - Labels
        TextView textViewDateLabel = (TextView) findViewById(R.id.textViewDateLabel);
        textViewDateLabel.setTypeface(TYPEFACE.RobotoLight(this));
        TextView textViewTypeLabel = (TextView) findViewById(R.id.textViewTypeLabel);
        textViewTypeLabel.setTypeface(TYPEFACE.RobotoLight(this));
        TextView textViewLocationLabel = (TextView) findViewById(R.id.textViewLocationLabel);
        textViewLocationLabel.setTypeface(TYPEFACE.RobotoLight(this));
        TextView textViewFrequencyLabel = (TextView) findViewById(R.id.textViewFrequencyLabel);
        textViewFrequencyLabel.setTypeface(TYPEFACE.RobotoLight(this));

        // Comment field
        mEditComment = (EditText) findViewById(R.id.editComment);
        mEditComment.setTypeface(TYPEFACE.RobotoLight(this));

        // The comment box sits on the summary page, so focus is cleared, the soft keyboard is
        // asked to hide, and focus is moved to the summary layout to keep the box from claiming
        // input when the activity opens.
        mEditComment.clearFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditComment.getWindowToken(), 0);

        // Redirect focus away from editbox
        LinearLayout layoutSummary = (LinearLayout) findViewById(R.id.layoutSummary);
        layoutSummary.requestFocus();

        // Button for sending the summary
        FloatingActionButton buttonSend = (FloatingActionButton) findViewById(R.id.buttonSend);
        // Sending from the summary records all answers and closes the session in showThankYou.
        buttonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showThankYou();
            }
        });

        // List Items for problem type
        ArrayList<NetworkFeedbackMenuEntry> itemsKindOfProblem = new ArrayList<NetworkFeedbackMenuEntry>();

        // Each entry carries a title, a description and a NetworkFeedbackQA value; the order of
        // the add calls is the order shown, and the click listener stores the entry's value as an
        // int that showSummary later maps back to a label.
        itemsKindOfProblem.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_problemtype_slowdataconnection),
                getString(R.string.networkfeedback_problemtype_slowdataconnection_desc),
                NetworkFeedbackQA.ProblemType.SlowDataConnection));
        itemsKindOfProblem.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_problemtype_nodataconnection),
                getString(R.string.networkfeedback_problemtype_nodataconnection_desc),
                NetworkFeedbackQA.ProblemType.NoDataConnection));
        itemsKindOfProblem.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_problemtype_badvoicequality),
                getString(R.string.networkfeedback_problemtype_badvoicequality_desc),
                NetworkFeedbackQA.ProblemType.BadVoiceQuality));
        itemsKindOfProblem.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_problemtype_voicedrop),
                getString(R.string.networkfeedback_problemtype_voicedrop_desc),
                NetworkFeedbackQA.ProblemType.VoiceDrop));
        itemsKindOfProblem.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_problemtype_nocalls),
                getString(R.string.networkfeedback_problemtype_nocalls_desc),
                NetworkFeedbackQA.ProblemType.NoCalls));
        itemsKindOfProblem.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_problemtype_nocoverage),
                getString(R.string.networkfeedback_problemtype_nocoverage_desc),
                NetworkFeedbackQA.ProblemType.NoCoverage));

        // List item click listener for problem type field
        mListViewQuestionnaireKindOfProblem.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsKindOfProblem));
        mListViewQuestionnaireKindOfProblem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The cast holds because each of the three lists is given a
                // NetworkFeedbackMenuAdapter right before its listener is set.
                NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter) parent.getAdapter();
                NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);
                mProblemType = entry.value;

                mState = State.Where;
                setHeadline();
                // Child 1 is the location page; the headline is updated first so it matches the
                // page that slides in.
                mViewFlipper.setDisplayedChild(1);
            }
        });

        // List Items for location
        ArrayList<NetworkFeedbackMenuEntry> itemsWhere = new ArrayList<NetworkFeedbackMenuEntry>();

        // Location entries are built the same way as problem types but pass "" as their
        // description.
        itemsWhere.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_locationtype_at_work),
                "",
                NetworkFeedbackQA.LocationType.AtWork));
        itemsWhere.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_locationtype_at_home),
                "",
                NetworkFeedbackQA.LocationType.AtHome));
        itemsWhere.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_locationtype_another_building),
                "",
                NetworkFeedbackQA.LocationType.AnotherBuilding));
        itemsWhere.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_locationtype_outdoors),
                "",
                NetworkFeedbackQA.LocationType.Outdoors));
        itemsWhere.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_locationtype_car),
                "",
                NetworkFeedbackQA.LocationType.Car));
        itemsWhere.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_locationtype_train),
                "",
                NetworkFeedbackQA.LocationType.Train));


        // List item click listener for location field
        mListViewQuestionnaireWhere.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsWhere));
        mListViewQuestionnaireWhere.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter) parent.getAdapter();
                NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);
                // Overwritten on every pick, so going back and choosing again simply replaces the
                // earlier answer.
                mLocationType = entry.value;

                mState = State.HowOften;
                setHeadline();
                // Child 2 is the frequency page, which pairs with State.HowOften.
                mViewFlipper.setDisplayedChild(2);
            }
        });

        // List Items for frequency
        ArrayList<NetworkFeedbackMenuEntry> itemsHowOften = new ArrayList<NetworkFeedbackMenuEntry>();

        itemsHowOften.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_frequencytype_first),
                "",
                NetworkFeedbackQA.FrequencyType.First));
        itemsHowOften.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_frequencytype_seldom),
                "",
                NetworkFeedbackQA.FrequencyType.Seldom));
        itemsHowOften.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_frequencytype_often),
                "",
                NetworkFeedbackQA.FrequencyType.Often));
        itemsHowOften.add(new NetworkFeedbackMenuEntry(getString(R.string.networkfeedback_frequencytype_always),
                "",
                NetworkFeedbackQA.FrequencyType.Always));

        // List item click listener for frequency field
        mListViewQuestionnaireHowOften.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsHowOften));
        mListViewQuestionnaireHowOften.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter) parent.getAdapter();
                NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);
                mFrequencyType = entry.value;

                // The speedtest question appears only when the stored problem is
                // SlowDataConnection and no test has finished yet. Example: picking
                // SlowDataConnection, then any location and frequency, opens this dialog; if the
                // test completes, going back and choosing another frequency takes the else branch
                // straight to the summary.
                if (mProblemType == NetworkFeedbackQA.ProblemType.SlowDataConnection.intValue()
                        && !hasSpeedtest) {
                    // Ask for speedtest
                    final Dialog dialog = new Dialog(NetworkFeedbackActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_custom_message);
                    // Not cancelable, so back or an outside touch cannot dismiss it; the user has
                    // to choose one of the two buttons, and each of them moves the flow on.
                    dialog.setCancelable(false);

                    TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
                    textViewTitle.setText(R.string.networkfeedback_ask_for_speedtest);
                    textViewTitle.setTypeface(TYPEFACE.RobotoBold(NetworkFeedbackActivity.this));

                    // Hide content area
                    ScrollView layoutContent = (ScrollView) dialog.findViewById(R.id.layoutContent);
                    // The shared message layout has a content area that this yes/no question does
                    // not use, so only the title and buttons remain visible.
                    layoutContent.setVisibility(View.GONE);

                    // Setup cancel button
                    Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
                    buttonCancel.setText(R.string.generic_cancel);
                    buttonCancel.setTypeface(TYPEFACE.RobotoLight(NetworkFeedbackActivity.this));

                    buttonCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Declining closes the dialog and goes directly to the summary,
                            // leaving hasSpeedtest false so the offer returns if the frequency is
                            // picked again.
                            dialog.cancel();
                            showSummary();
                        }
                    });

                    // Setup ok button
                    Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
                    buttonOk.setText(R.string.generic_yes);
                    buttonOk.setTypeface(TYPEFACE.RobotoLight(NetworkFeedbackActivity.this));

                    buttonOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                            // Accepting starts the test; the summary is then opened from
                            // onTestStatusChanged once the engine reports a terminal status.
                            executeSpeedtest();
                        }
                    });

                    // Show dialog
                    dialog.show();
                } else {
                    showSummary();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The manager is created in onCreate, so the check only matters if a lifecycle call comes
        // before that assignment.
        if (mNetworkFeedbackManager != null) {
            // Pairs with startListening in onResume, so the manager listens only while the
            // activity is in the foreground.
            mNetworkFeedbackManager.stopListening();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mNetworkFeedbackManager != null) {
            mNetworkFeedbackManager.startListening();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the hardware back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        // Replaces the default finish so back steps through the questionnaire pages; only the
        // first page actually leaves the activity.
        goBack();
    }


    /**
     * Plays the reverse slide for one transition, moves mState and the flipper back by one page,
     * then restores the forward animations and refreshes the headline. From Summary it uses
     * showPrevious, which from child 3 lands on child 2, the same page that setDisplayedChild(2)
     * would show.
     */
    private void goBack() {
        mViewFlipper.setInAnimation(this, R.anim.in_left);
        mViewFlipper.setOutAnimation(this, R.anim.out_right);

        if (mState == State.Home) {
            // Leaving from the first page discards the session instead of ending it, so no answers
            // are recorded for it.
            mNetworkFeedbackManager.cancelFeedback();
            finish();
        } else {

            if (mState == State.Where) {
                mState = State.Home;
                mViewFlipper.setDisplayedChild(0);
            } else if (mState == State.HowOften) {
                mState = State.Where;
                mViewFlipper.setDisplayedChild(1);
            } else if (mState == State.Summary) {
                // The flipper moves before mState changes, but setHeadline below reads the
                // already-updated HowOften state.
                mViewFlipper.showPrevious();
                mState = State.HowOften;
            }


            // Restored after the transition so the next forward step again slides from the right.
            mViewFlipper.setInAnimation(this, R.anim.in_right);
            mViewFlipper.setOutAnimation(this, R.anim.out_left);

            // Runs for every non-Home start state; coming back to Home sets the problem-type
            // headline again.
            setHeadline();
        }
    }


    /**
     * Maps Home, Where and HowOften to their headline strings; any other state leaves the current
     * text as it is.
     */
    private void setHeadline() {
        if (mState == State.Home) {
            mTextViewHeadline.setText(R.string.networkfeedback_headline_problemtype);
        }
        if (mState == State.Where) {
            mTextViewHeadline.setText(R.string.networkfeedback_headline_locationtype);
        }
        if (mState == State.HowOften) {
            mTextViewHeadline.setText(R.string.networkfeedback_headline_frequencytype);
        }
        if (mState == State.Summary) {
        }
    }

    /**
     * Builds the progress dialog and keeps the dialog, bar and label in fields, because the
     * listener callbacks update them later; they have to be assigned before startSpeedtest, since
     * every callback dereferences them.
     */
    private void executeSpeedtest() {
        // Show progress dialog
        mSpeedtestDialog = new Dialog(this);
        // Not cancelable, so the only way this dialog closes is through a terminal status in
        // onTestStatusChanged.
        mSpeedtestDialog.setCancelable(false);
        mSpeedtestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpeedtestDialog.setContentView(R.layout.dialog_custom_speedtest_progress);

        // Title
        TextView textViewTitle = (TextView) mSpeedtestDialog.findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(TYPEFACE.RobotoLight(this));

        // Setup progressbar
        mProgressBarSpeedtest = (ProgressBar) mSpeedtestDialog.findViewById(R.id.progressBar);
        mProgressBarSpeedtest.setProgress(0);

        // Setup progress text
        mTextViewSpeedtestProgress = (TextView) mSpeedtestDialog.findViewById(R.id.textViewProgress);
        // Starts on the connect label, which matches the first phase onTestStatusChanged handles.
        mTextViewSpeedtestProgress.setText(R.string.speedtest_phase_connect);

        // Show dialog
        mSpeedtestDialog.show();

        // Passes this activity as the listener; each callback wraps its UI work in runOnUiThread,
        // so the listener calls are not assumed to arrive on the main thread.
        mNetworkFeedbackManager.startSpeedtest(this);
    }


    /**
     * Fills the summary page from the three stored ints by comparing each one with the intValue of
     * every enum constant in turn; a value that matches none of them leaves that field's earlier
     * text untouched.
     */
    private void showSummary() {
        mState = State.Summary;
        // The summary state sets no headline in setHeadline, so the headline is set
        // explicitly below after switching pages.
        setHeadline();

        // Child 3 is the summary page, which pairs with State.Summary.
        mViewFlipper.setDisplayedChild(3);

        mTextViewHeadline.setText(R.string.networkfeedback_headline_summary);

        // date/time
        Date date = new Date();
        // The timestamp is the moment the summary is shown, written as a locale-dependent medium
        // date followed by a short time; it is taken again on each visit to the summary.
        textViewDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " "
                + DateFormat.getTimeInstance(DateFormat.SHORT).format(date));

        // Problem type
        if (mProblemType == NetworkFeedbackQA.ProblemType.SlowDataConnection.intValue()) {
            textViewType.setText(getString(R.string.networkfeedback_problemtype_slowdataconnection));
        } else if (mProblemType == NetworkFeedbackQA.ProblemType.NoDataConnection.intValue()) {
            textViewType.setText(getString(R.string.networkfeedback_problemtype_nodataconnection));
        } else if (mProblemType == NetworkFeedbackQA.ProblemType.BadVoiceQuality.intValue()) {
            textViewType.setText(getString(R.string.networkfeedback_problemtype_badvoicequality));
        } else if (mProblemType == NetworkFeedbackQA.ProblemType.VoiceDrop.intValue()) {
            textViewType.setText(getString(R.string.networkfeedback_problemtype_voicedrop));
        } else if (mProblemType == NetworkFeedbackQA.ProblemType.NoCalls.intValue()) {
            textViewType.setText(getString(R.string.networkfeedback_problemtype_nocalls));
        } else if (mProblemType == NetworkFeedbackQA.ProblemType.NoCoverage.intValue()) {
            textViewType.setText(getString(R.string.networkfeedback_problemtype_nocoverage));
        }

        // Location
        if (mLocationType == NetworkFeedbackQA.LocationType.AnotherBuilding.intValue()) {
            textViewLocation.setText(getString(R.string.networkfeedback_locationtype_another_building));
        } else if (mLocationType == NetworkFeedbackQA.LocationType.AtHome.intValue()) {
            textViewLocation.setText(getString(R.string.networkfeedback_locationtype_at_home));
        } else if (mLocationType == NetworkFeedbackQA.LocationType.AtWork.intValue()) {
            textViewLocation.setText(getString(R.string.networkfeedback_locationtype_at_work));
        } else if (mLocationType == NetworkFeedbackQA.LocationType.Car.intValue()) {
            textViewLocation.setText(getString(R.string.networkfeedback_locationtype_car));
        } else if (mLocationType == NetworkFeedbackQA.LocationType.Outdoors.intValue()) {
            textViewLocation.setText(getString(R.string.networkfeedback_locationtype_outdoors));
        } else if (mLocationType == NetworkFeedbackQA.LocationType.Train.intValue()) {
            textViewLocation.setText(getString(R.string.networkfeedback_locationtype_train));
        }

        // Frequency
        if (mFrequencyType == NetworkFeedbackQA.FrequencyType.First.intValue()) {
            textViewFrequency.setText(getString(R.string.networkfeedback_frequencytype_first));
        } else if (mFrequencyType == NetworkFeedbackQA.FrequencyType.Seldom.intValue()) {
            textViewFrequency.setText(getString(R.string.networkfeedback_frequencytype_seldom));
        } else if (mFrequencyType == NetworkFeedbackQA.FrequencyType.Often.intValue()) {
            textViewFrequency.setText(getString(R.string.networkfeedback_frequencytype_often));
        } else if (mFrequencyType == NetworkFeedbackQA.FrequencyType.Always.intValue()) {
            textViewFrequency.setText(getString(R.string.networkfeedback_frequencytype_always));
        }
    }


    /**
     * Records the answers in a fixed order: problem, location, frequency, each as its decimal
     * string (an int 3 becomes "3"), then the comment if there is one, and then closes the session
     * before thanking the user.
     */
    private void showThankYou() {
        mNetworkFeedbackManager.addAnswer("" + mProblemType);
        mNetworkFeedbackManager.addAnswer("" + mLocationType);
        mNetworkFeedbackManager.addAnswer("" + mFrequencyType);

        //Add the comment edit box text
        String comment = mEditComment.getText().toString();
        // An empty comment is skipped, so the session receives three answers without a comment and
        // four with one.
        if (comment != null && comment.length() > 0)
            mNetworkFeedbackManager.addAnswer(comment);

        // Closes the session that was opened in onCreate; everything after this only presents the
        // confirmation and leaves the activity.
        mNetworkFeedbackManager.endFeedback();

        // Show thank you message
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_message_single);
        // Not cancelable, so the activity finishes only through the OK button below.
        dialog.setCancelable(false);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(R.string.networkfeedback_thankyou_title);
        textViewTitle.setTypeface(TYPEFACE.RobotoBold(this));

        // Set Thank you text
        TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
        // The message resource is passed through Html.fromHtml, so any markup in it is rendered as
        // styled text rather than shown literally.
        textViewContent.setText(Html.fromHtml(getString(R.string.networkfeedback_thankyou_message)));
        textViewContent.setTypeface(TYPEFACE.RobotoLight(this));

        // Setup ok button
        Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
        buttonOk.setText(R.string.generic_ok);
        buttonOk.setTypeface(TYPEFACE.RobotoLight(this));

        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Dismissing first and then finishing closes the dialog before the activity goes
                // away.
                finish();
            }
        });

        // Show dialog
        dialog.show();
    }

    @Override
    public void onTransferProgress(final float progress, final int speed) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mProgressBarSpeedtest.setProgress(Math.round(progress * 100.0f));
            }
        });
    }

    @Override
    public void onTransferProgressRemote(final float remoteProgress, final int remoteSpeed) {

    }

    @Override
    public void onPingProgress(final float progress, final int ping) {
        // Ping progress uses the same bar and the same ×100 rounding as transfer progress.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mProgressBarSpeedtest.setProgress(Math.round(progress * 100.0f));
            }
        });
    }

    @Override
    public void onTestStatusChanged(final SpeedtestEngineStatus status, final SpeedtestEngineError error, final long expectedDuration) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (status == SpeedtestEngineStatus.CONNECT) {
                    mTextViewSpeedtestProgress.setText(R.string.speedtest_phase_connect);
                    mProgressBarSpeedtest.setProgress(0);
                } else if (status == SpeedtestEngineStatus.DOWN) {
                    mTextViewSpeedtestProgress.setText(R.string.speedtest_phase_down);
                    mProgressBarSpeedtest.setProgress(0);
                } else if (status == SpeedtestEngineStatus.UP) {
                    mTextViewSpeedtestProgress.setText(R.string.speedtest_phase_up);
                    mProgressBarSpeedtest.setProgress(0);
                } else if (status == SpeedtestEngineStatus.PING) {
                    mTextViewSpeedtestProgress.setText(R.string.speedtest_phase_ping);
                    mProgressBarSpeedtest.setProgress(0);
                } else if (status == SpeedtestEngineStatus.ABORTED ||
                        status == SpeedtestEngineStatus.END ||
                        status == SpeedtestEngineStatus.ERROR) {
                    // hasSpeedtest is set before showSummary so that any later frequency pick
                    // skips the speedtest question.
                    mSpeedtestDialog.cancel();
                    hasSpeedtest = true;
                    showSummary();
                }
            }
        });
    }

    /**
     * Questionnaire positions; Home, Where, HowOften and Summary correspond to flipper children 0
     * to 3, and goBack and setHeadline branch on them.
     */
    private enum State {
        Home,
        Where,
        HowOften,
        Speedtest,
        Summary
    }
}
