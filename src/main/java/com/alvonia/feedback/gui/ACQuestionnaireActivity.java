/*
 * Runs a paged questionnaire about a trip: manufacturer and model, cabin class, travel type, a
 * best-experience text, seating, a seating comment, entertainment, overall experience and travel
 * frequency. It then shows a summary and submits the answers through a NetworkFeedbackManager. All
 * pages sit in one ViewFlipper, and mState names the page on screen. Each list tap or continue
 * button stores its answer in a field, sets the next State, refreshes the headline through
 * hideKeyboardAndSetHeadline and steps the flipper forward. goBack walks the same chain in
 * reverse. The send button hands the stored fields to the manager in a fixed order and ends with a
 * thank-you dialog that finishes the activity.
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
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alvonia.feedback.AppSettings;
import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.feedback.data.AcQuestionnaireQA;
import com.alvonia.feedback.gui.networkfeedback.NetworkFeedbackMenuAdapter;
import com.alvonia.feedback.gui.networkfeedback.NetworkFeedbackMenuEntry;
import com.alvonia.feedback.helper.UIUtils;
import com.alvonia.feedback.util.NotificationUtils;
import com.alvonia.insight.manager.NetworkFeedbackManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps every answer in its own field from the moment its page is answered until showThankYou
 * sends them. The flipper's position and mState must move together, one step at a time, for the
 * headline and back navigation to stay correct.
 */
public class ACQuestionnaireActivity extends AppCompatActivity {

	/**
	 * Multiple-choice answers hold the int value of the chosen NetworkFeedbackMenuEntry. They stay
	 * 0 until their page is answered, and showSummary leaves a summary row unchanged when the
	 * value matches none of the known constants.
	 */
	private int mACMaufacturer;
	private int mCabinClass;
	private int mTravelType;
	/**
	 * Free-text answers start empty, so each has a string value even before its page is submitted.
	 */
	private String mTravelExperience = "";
	private int mSeatingExperience;
	private String mSeatingExperienceComment = "";
	private int mEntertainmentAvailable;
	private int mOverallExperience;
	private int mTravelFrequency;

	/**
	 * One list per multiple-choice page. Each list's click listener records the answer and
	 * advances the flipper.
	 */
	private ListView mListViewQuestionnaireACManufacturer;
	private ListView mListViewQuestionnaireClass;
	private ListView mListViewQuestionnaireTravelType;
	private ListView mListViewQuestionnaireSeatingExperience;
	private ListView mListViewQuestionnaireEntertainment;
	private ListView mListViewQuestionnaireOverallExperience;
	private ListView mListViewQuestionnaireHowOften;

	/**
	 * Used to request the soft keyboard when a text-entry page comes up. Hiding it goes through
	 * hideKeyboardAndSetHeadline.
	 */
	private InputMethodManager mInputMethodManager;

	private NetworkFeedbackManager mNetworkFeedbackManager;

	private ViewFlipper mViewFlipper;

	private TextView mTextViewHeadline;

	/**
	 * The model text typed on the second page. The summary shows it after the manufacturer label,
	 * and showThankYou sends it as the second answer.
	 */
	private String mWhichAc = "";

	/**
	 * Summary-page value fields, filled only by showSummary.
	 */
	private TextView mTextViewDate;
	private TextView mTextViewAC;
	private TextView mTextViewClass;
	private TextView mTextViewTravelType;
	private TextView mTextViewSeatingExperience;
	private TextView mTextViewEntertainment;
	private TextView mTextViewOverallExperience;
	private TextView mTextViewTravelFrequency;

	/**
	 * Optional free comment on the summary page. It is sent only when non-empty.
	 */
	private EditText mEditComment;

	private EditText mEditTextQuestionnaireAC;
	private EditText mEditTextQuestionnaireBestExperience;
	private EditText mEditTextQuestionnaireSeatingExperienceComment;

	/**
	 * The declaration order matches the flipper's child order. Every transition except the jump to
	 * Summary moves by exactly one child with showNext or showPrevious, so reordering either one
	 * desynchronizes headline and page.
	 */
	private enum State {ACManufacturer, AC, Class, TravelType, BestExperience, SeatingExperience, SeatingExperienceComment, Entertainment, OverallExperience, TravelFrequency, Summary};

	/**
	 * Drives three things: the headline text, which page goBack returns to, and whether onResume
	 * forces the keyboard.
	 */
	private State mState = State.ACManufacturer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ac_questionnaire);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		UIUtils.setToolBarTypeface(TYPEFACE.RobotoLight(this), toolbar);

		// startFeedback here is paired with endFeedback in showThankYou or cancelFeedback in
		// goBack from the first page.
		mNetworkFeedbackManager = new NetworkFeedbackManager(getApplicationContext(), "P3_AC_QUESTIONNAIRE");
		mNetworkFeedbackManager.startFeedback();

		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// Forward slide animations are the default. goBack swaps them temporarily for the reverse
		// direction.
		mViewFlipper.setInAnimation(this, R.anim.in_right);
		mViewFlipper.setOutAnimation(this, R.anim.out_left);

		mTextViewHeadline = (TextView) findViewById(R.id.textViewHeadline);
		mTextViewHeadline.setTypeface(TYPEFACE.RobotoBold(this));
		mTextViewHeadline.setText(R.string.ac_questionnaire_ac_manufacturer);

		mListViewQuestionnaireACManufacturer = (ListView) findViewById(R.id.listViewQuestionnaireACManufacturer);
		mListViewQuestionnaireClass = (ListView) findViewById(R.id.listViewQuestionnaireClass);
		mListViewQuestionnaireTravelType = (ListView) findViewById(R.id.listViewQuestionnaireTravelType);
		mListViewQuestionnaireSeatingExperience = (ListView) findViewById(R.id.listViewQuestionnaireSeatingExperience);
		mListViewQuestionnaireEntertainment = (ListView) findViewById(R.id.listViewQuestionnaireEntertainment);
		mListViewQuestionnaireOverallExperience = (ListView) findViewById(R.id.listViewQuestionnaireOverallExperience);
		mListViewQuestionnaireHowOften = (ListView) findViewById(R.id.listViewQuestionnaireHowOften);

		// Kept in a field for the showSoftInput calls in the listeners and in onResume.
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		mTextViewDate = (TextView) findViewById(R.id.textViewDate);
		mTextViewDate.setTypeface(TYPEFACE.RobotoLight(this));

		mTextViewAC = (TextView) findViewById(R.id.textViewAC);
		mTextViewAC.setTypeface(TYPEFACE.RobotoLight(this));

		mTextViewClass = (TextView) findViewById(R.id.textViewClass);
		mTextViewClass.setTypeface(TYPEFACE.RobotoLight(this));

		mTextViewTravelType = (TextView) findViewById(R.id.textViewTravelType);
		mTextViewTravelType.setTypeface(TYPEFACE.RobotoLight(this));

		mTextViewSeatingExperience = (TextView) findViewById(R.id.textViewSeatingExperience);
		mTextViewSeatingExperience.setTypeface(TYPEFACE.RobotoLight(this));

		mTextViewEntertainment = (TextView) findViewById(R.id.textViewEntertainment);
		mTextViewEntertainment.setTypeface(TYPEFACE.RobotoLight(this));

		mTextViewOverallExperience = (TextView) findViewById(R.id.textViewOverallExperience);
		mTextViewOverallExperience.setTypeface(TYPEFACE.RobotoLight(this));

		mTextViewTravelFrequency = (TextView) findViewById(R.id.textViewTravelFrequency);
		mTextViewTravelFrequency.setTypeface(TYPEFACE.RobotoLight(this));

		TextView textViewDateLabel = (TextView) findViewById(R.id.textViewDateLabel);
		textViewDateLabel.setTypeface(TYPEFACE.RobotoLight(this));

		TextView textViewACLabel = (TextView) findViewById(R.id.textViewACLabel);
		textViewACLabel.setTypeface(TYPEFACE.RobotoLight(this));

		TextView textViewClassLabel = (TextView) findViewById(R.id.textViewClassLabel);
		textViewClassLabel.setTypeface(TYPEFACE.RobotoLight(this));

		TextView textViewTravelTypeLabel = (TextView) findViewById(R.id.textViewTravelTypeLabel);
		textViewTravelTypeLabel.setTypeface(TYPEFACE.RobotoLight(this));

		TextView textViewEntertainmentLabel = (TextView) findViewById(R.id.textViewEntertainmentLabel);
		textViewEntertainmentLabel.setTypeface(TYPEFACE.RobotoLight(this));

		TextView textViewSeatingExperienceLabel = (TextView) findViewById(R.id.textViewSeatingExperienceLabel);
		textViewSeatingExperienceLabel.setTypeface(TYPEFACE.RobotoLight(this));

		TextView textViewOverallExperienceLabel = (TextView) findViewById(R.id.textViewOverallExperienceLabel);
		textViewOverallExperienceLabel.setTypeface(TYPEFACE.RobotoLight(this));

		TextView textViewTravelFrequencyLabel = (TextView) findViewById(R.id.textViewTravelFrequencyLabel);
		textViewTravelFrequencyLabel.setTypeface(TYPEFACE.RobotoLight(this));

		mEditComment = (EditText) findViewById(R.id.editComment);
		mEditComment.setTypeface(TYPEFACE.RobotoLight(this));

		FloatingActionButton buttonSend = (FloatingActionButton) findViewById(R.id.buttonSend);
		// The send button lives on the summary page. Submission happens only here, never on a page
		// transition.
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showThankYou();
			}
		});



		/* Page 1 */

		ArrayList<NetworkFeedbackMenuEntry> itemsACManufacturer = new ArrayList<NetworkFeedbackMenuEntry>();

		// Each entry carries the displayed label, an empty second string and the answer constant
		// that the listener reads back as entry.value.
		itemsACManufacturer.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_ac_manufacturer_airbus), "", AcQuestionnaireQA.ACManufacturer.Airbus));
		itemsACManufacturer.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_ac_manufacturer_boeing), "", AcQuestionnaireQA.ACManufacturer.Boeing));
		itemsACManufacturer.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_ac_manufacturer_embraer), "", AcQuestionnaireQA.ACManufacturer.Embraer));
		itemsACManufacturer.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_ac_manufacturer_crj), "", AcQuestionnaireQA.ACManufacturer.CRJ));
		itemsACManufacturer.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_ac_manufacturer_bombardier), "", AcQuestionnaireQA.ACManufacturer.Bombardier));
		itemsACManufacturer.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_ac_manufacturer_other), "", AcQuestionnaireQA.ACManufacturer.Other));

		mListViewQuestionnaireACManufacturer.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsACManufacturer));
		mListViewQuestionnaireACManufacturer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// The adapter is read back from the parent, so the entry at the tapped position is
				// the one whose value gets stored.
				NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter)parent.getAdapter();

				NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);

				mACMaufacturer = entry.value;

				// The State is set before hideKeyboardAndSetHeadline, so the headline already
				// shows the model question when the flipper slides to the text page.
				mState = State.AC;

				hideKeyboardAndSetHeadline();

				mViewFlipper.showNext();
			}
		});

		mEditTextQuestionnaireAC = (EditText) findViewById(R.id.editTextQuestionnaireAC);
		mEditTextQuestionnaireAC.setTypeface(TYPEFACE.RobotoLight(this));

		FloatingActionButton buttonContinueAC = (FloatingActionButton) findViewById(R.id.buttonContinueAC);
		buttonContinueAC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Captured on continue. Editing the field afterwards changes mWhichAc only if
				// continue is pressed again.
				mWhichAc = mEditTextQuestionnaireAC.getText().toString();

				// mState is assigned after showNext, but hideKeyboardAndSetHeadline reads it only
				// afterwards, so the headline still matches the new page.
				mViewFlipper.showNext();

				mState = State.Class;

				hideKeyboardAndSetHeadline();
			}
		});

		/* Page 2 */
		ArrayList<NetworkFeedbackMenuEntry> itemsClass = new ArrayList<NetworkFeedbackMenuEntry>();
		itemsClass.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_class_first), "", AcQuestionnaireQA.CabinClass.First));
		itemsClass.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_class_business), "", AcQuestionnaireQA.CabinClass.Business));
		itemsClass.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_class_premium_eco), "", AcQuestionnaireQA.CabinClass.PremiumEco));
		itemsClass.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_class_economy), "", AcQuestionnaireQA.CabinClass.Economy));

		mListViewQuestionnaireClass.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsClass));
		mListViewQuestionnaireClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter)parent.getAdapter();

				NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);

				// Same pattern as page 1: store the value, set the next State, update the
				// headline, then move forward.
				mCabinClass = entry.value;

				mState = State.TravelType;

				hideKeyboardAndSetHeadline();

				mViewFlipper.showNext();
			}
		});

		/* Page 3 */
		ArrayList<NetworkFeedbackMenuEntry> itemsTravelType = new ArrayList<NetworkFeedbackMenuEntry>();
		itemsTravelType.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_travel_type_business), "", AcQuestionnaireQA.TravelType.Business));
		itemsTravelType.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_travel_type_leisure), "", AcQuestionnaireQA.TravelType.Leisure));

		mListViewQuestionnaireTravelType.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsTravelType));
		mListViewQuestionnaireTravelType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter)parent.getAdapter();

				NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);

				// The next page is free text, so this listener also asks for the keyboard after
				// moving there.
				mTravelType = entry.value;

				mState = State.BestExperience;

				// showNext runs before the headline update here. hideKeyboardAndSetHeadline hides
				// the keyboard, so the showSoftInput request has to come last to take effect.
				mViewFlipper.showNext();

				hideKeyboardAndSetHeadline();

				mInputMethodManager.showSoftInput(mEditTextQuestionnaireBestExperience, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		/* Page 4 */
		mEditTextQuestionnaireBestExperience = (EditText) findViewById(R.id.editTextQuestionnaireBestExperience);
		mEditTextQuestionnaireBestExperience.setTypeface(TYPEFACE.RobotoLight(this));

		FloatingActionButton buttonContinueBestExperience = (FloatingActionButton) findViewById(R.id.buttonContinueBestExperience);
		buttonContinueBestExperience.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The text is read at continue time. Going back and forward again re-reads the
				// current field contents.
				mTravelExperience = mEditTextQuestionnaireBestExperience.getText().toString();

				mViewFlipper.showNext();

				mState = State.SeatingExperience;

				hideKeyboardAndSetHeadline();
			}
		});

		/* Page 5 */
		ArrayList<NetworkFeedbackMenuEntry> itemsSeatingExperience = new ArrayList<NetworkFeedbackMenuEntry>();
		itemsSeatingExperience.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_seating_experience_exceptional), "", AcQuestionnaireQA.SeatingExperience.Exceptional));
		itemsSeatingExperience.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_seating_experience_enjoyable), "", AcQuestionnaireQA.SeatingExperience.Enjoyable));
		itemsSeatingExperience.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_seating_experience_miserable), "", AcQuestionnaireQA.SeatingExperience.Miserable));
		itemsSeatingExperience.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_seating_experience_terrible), "", AcQuestionnaireQA.SeatingExperience.Terrible));

		mListViewQuestionnaireSeatingExperience.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsSeatingExperience));
		mListViewQuestionnaireSeatingExperience.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter)parent.getAdapter();

				NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);

				// The next page is the seating comment, a text page, so this listener requests the
				// keyboard too.
				mSeatingExperience = entry.value;

				mState = State.SeatingExperienceComment;

				hideKeyboardAndSetHeadline();

				mViewFlipper.showNext();

				// The keyboard request comes after hideKeyboardAndSetHeadline, because that call
				// hides the keyboard for whatever view currently has focus.
				mInputMethodManager.showSoftInput(mEditTextQuestionnaireSeatingExperienceComment, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		/* Page 6 */
		mEditTextQuestionnaireSeatingExperienceComment = (EditText) findViewById(R.id.editTextQuestionnaireSeatingExperienceComment);
		mEditTextQuestionnaireSeatingExperienceComment.setTypeface(TYPEFACE.RobotoLight(this));

		FloatingActionButton buttonContinueSeatingExperienceComment = (FloatingActionButton) findViewById(R.id.buttonContinueSeatingExperienceComment);
		buttonContinueSeatingExperienceComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Stored as typed. An empty field yields an empty answer, not a skipped one.
				mSeatingExperienceComment = mEditTextQuestionnaireSeatingExperienceComment.getText().toString();

				mViewFlipper.showNext();

				mState = State.Entertainment;

				hideKeyboardAndSetHeadline();
			}
		});

		/* Page 7 */
		ArrayList<NetworkFeedbackMenuEntry> itemsEntertainment = new ArrayList<NetworkFeedbackMenuEntry>();
		// Entertainment uses the shared yes/no constants rather than a dedicated set.
		itemsEntertainment.add(new NetworkFeedbackMenuEntry(getString(R.string.generic_yes), "", AcQuestionnaireQA.YesNo.Yes));
		itemsEntertainment.add(new NetworkFeedbackMenuEntry(getString(R.string.generic_no), "", AcQuestionnaireQA.YesNo.No));

		mListViewQuestionnaireEntertainment.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsEntertainment));
		mListViewQuestionnaireEntertainment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter)parent.getAdapter();

				NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);

				mEntertainmentAvailable = entry.value;

				mState = State.OverallExperience;

				hideKeyboardAndSetHeadline();

				mViewFlipper.showNext();
			}
		});

		/* Page 8 */
		ArrayList<NetworkFeedbackMenuEntry> itemsOverallExperience = new ArrayList<NetworkFeedbackMenuEntry>();
		// The overall experience answer is also stored as a yes/no constant.
		itemsOverallExperience.add(new NetworkFeedbackMenuEntry(getString(R.string.generic_yes), "", AcQuestionnaireQA.YesNo.Yes));
		itemsOverallExperience.add(new NetworkFeedbackMenuEntry(getString(R.string.generic_no), "", AcQuestionnaireQA.YesNo.No));

		mListViewQuestionnaireOverallExperience.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsOverallExperience));
		mListViewQuestionnaireOverallExperience.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter)parent.getAdapter();

				NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);

				mOverallExperience = entry.value;

				mState = State.TravelFrequency;

				hideKeyboardAndSetHeadline();

				mViewFlipper.showNext();
			}
		});

		/* Page 9 */
		ArrayList<NetworkFeedbackMenuEntry> itemsTravelFrequency = new ArrayList<NetworkFeedbackMenuEntry>();
		itemsTravelFrequency.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_travel_frequency_daily), "", AcQuestionnaireQA.TravelingFrequency.Daily));
		itemsTravelFrequency.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_travel_frequency_weekly), "", AcQuestionnaireQA.TravelingFrequency.Weekly));
		itemsTravelFrequency.add(new NetworkFeedbackMenuEntry(getString(R.string.ac_questionnaire_travel_frequency_monthly), "", AcQuestionnaireQA.TravelingFrequency.Monthly));

		mListViewQuestionnaireHowOften.setAdapter(new NetworkFeedbackMenuAdapter(this, itemsTravelFrequency));
		mListViewQuestionnaireHowOften.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				NetworkFeedbackMenuAdapter menuAdapter = (NetworkFeedbackMenuAdapter)parent.getAdapter();

				NetworkFeedbackMenuEntry entry = menuAdapter.getItem(position);

				// This is the last question page. The flow goes to the summary through
				// showSummary, which sets mState itself, instead of through showNext.
				mTravelFrequency = entry.value;

				showSummary();
			}
		});

		// Start on the first page once every listener is in place.
		mState = State.ACManufacturer;

		AppSettings appSettings = new AppSettings(this);
		// Records the current time in milliseconds as the last opening of this questionnaire.
		appSettings.setLastACQOpening(System.currentTimeMillis());

		// Clears notification 1 through NotificationUtils now that the questionnaire is open.
		NotificationUtils.removeNotification(this, 1);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Listening stops while the activity is in the background. onResume restarts it, so the
		// two calls stay paired across the lifecycle.
		if(mNetworkFeedbackManager != null) mNetworkFeedbackManager.stopListening();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(mNetworkFeedbackManager != null) mNetworkFeedbackManager.startListening();

		// Only the model page gets its keyboard back on resume, and SHOW_FORCED is used there.
		// Other text pages rely on the implicit requests made when they are entered.
		if(mState == State.AC) {
			mInputMethodManager.showSoftInput(mEditTextQuestionnaireAC, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		switch (item.getItemId())
		{
			// The Up button goes through goBack, like the hardware back key, so it steps back one
			// page instead of leaving the questionnaire.
			case android.R.id.home:

				goBack();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never finishes the activity directly. It can only leave
		// from the first page via goBack.
		goBack();
	}

	/**
	 * Steps one page back, or cancels the feedback and closes the activity when already on the
	 * first page. For example, from Class it sets AC, slides back to the model page and shows the
	 * model headline.
	 */
	private void goBack() {

		// Reverse animations make the backward step slide left-to-right.
		mViewFlipper.setInAnimation(this, R.anim.in_left);
		mViewFlipper.setOutAnimation(this, R.anim.out_right);

		// On the first page there is nothing to go back to, so the feedback session is cancelled
		// and nothing is submitted.
		if(mState == State.ACManufacturer) {
			mNetworkFeedbackManager.cancelFeedback();
			this.finish();
		}
		else {
			// Some branches set the State before showPrevious and others after. The headline is
			// refreshed only once both are done, so the order inside a branch has no visible
			// effect.
			if (mState == State.AC) {
				mState = State.ACManufacturer;
				mViewFlipper.showPrevious();
			} else if (mState == State.Class) {
				mState = State.AC;
				mViewFlipper.showPrevious();
			} else if (mState == State.TravelType) {
				mState = State.Class;
				mViewFlipper.showPrevious();
			} else if (mState == State.BestExperience) {
				mState = State.TravelType;
				mViewFlipper.showPrevious();
			} else if (mState == State.SeatingExperience) {
				mViewFlipper.showPrevious();
				mState = State.BestExperience;
			} else if (mState == State.SeatingExperienceComment) {
				mViewFlipper.showPrevious();
				mState = State.SeatingExperience;
			} else if (mState == State.Entertainment) {
				mState = State.SeatingExperienceComment;
				mViewFlipper.showPrevious();
			} else if (mState == State.OverallExperience) {
				mState = State.Entertainment;
				mViewFlipper.showPrevious();
			} else if (mState == State.TravelFrequency) {
				mViewFlipper.showPrevious();
				mState = State.OverallExperience;
			} else if (mState == State.Summary) {
				mViewFlipper.showPrevious();
				mState = State.TravelFrequency;
			}

			// Forward animations are restored so the next showNext slides right-to-left again.
			mViewFlipper.setInAnimation(this, R.anim.in_right);
			mViewFlipper.setOutAnimation(this, R.anim.out_left);

			// Reads the State that was just set. Going back from Summary therefore shows the
			// travel frequency question again, and the earlier answers stay stored.
			hideKeyboardAndSetHeadline();
		}
	}


	/**
	 * Hides the soft keyboard of whatever view has focus, then sets the headline string that
	 * belongs to mState. Callers must update mState first, since the headline is chosen from it.
	 */
	private void hideKeyboardAndSetHeadline() {

		// Hide keyboard
		View view  = this.getCurrentFocus();

		// With no focused view there is no window token to use, so the keyboard is left as it is.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// mState holds one value, so at most one of these branches sets the headline.
		if(mState == State.ACManufacturer) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_ac_manufacturer);
		}
		if(mState == State.AC) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_which_ac);
		}
		if(mState == State.Class) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_which_class);
		}
		if(mState == State.TravelType) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_what_travel_type);
		}
		if(mState == State.BestExperience) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_what_best_experience);
		}
		if(mState == State.SeatingExperience) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_what_seating_experience);
		}
		if(mState == State.SeatingExperienceComment) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_what_seating_experience_comment);
		}
		if(mState == State.Entertainment) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_entertainment_available);
		}
		if(mState == State.OverallExperience) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_overall_experience);
		}
		if(mState == State.TravelFrequency) {
			mTextViewHeadline.setText(R.string.ac_questionnaire_how_often);
		}
		if(mState == State.Summary) {
			// Headline is set in showSummary()
		}
	}


	/**
	 * Moves to the final flipper child and fills each summary row from the stored answer fields by
	 * comparing them with the same constants the pages offered.
	 */
	private void showSummary() {

		mState = State.Summary;

		// For Summary this only hides the keyboard. The headline is set further down.
		hideKeyboardAndSetHeadline();

		// Clearing focus from the comment field and giving it to the summary layout keeps the
		// comment field from grabbing focus and raising the keyboard as the page appears.
		mEditComment.clearFocus();
		// Jumps straight to the last child instead of using showNext, so the summary is always the
		// final child whatever its index.
		mViewFlipper.setDisplayedChild(mViewFlipper.getChildCount()-1);

		LinearLayout layoutSummary = (LinearLayout) findViewById(R.id.layoutSummary);
		layoutSummary.requestFocus();

		mTextViewHeadline.setText(R.string.networkfeedback_headline_summary);

		Date date = new Date();
		// Shows when the summary was built, not when it is sent: the default-locale medium date
		// and short time joined by a space.
		mTextViewDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date));

		// Fallback text: if the manufacturer value matches none of the checks below, the row shows
		// only the typed model.
		mTextViewAC.setText(mWhichAc);

		// With the manufacturer label found, the row reads label, space, model. An empty model
		// leaves just the label and a trailing space.
		if(mACMaufacturer == AcQuestionnaireQA.ACManufacturer.Airbus) {
			mTextViewAC.setText(getString(R.string.ac_questionnaire_ac_manufacturer_airbus) + " " + mWhichAc);
		}
		else if(mACMaufacturer == AcQuestionnaireQA.ACManufacturer.Boeing) {
			mTextViewAC.setText(getString(R.string.ac_questionnaire_ac_manufacturer_boeing) + " " + mWhichAc);
		}
		else if(mACMaufacturer == AcQuestionnaireQA.ACManufacturer.Bombardier) {
			mTextViewAC.setText(getString(R.string.ac_questionnaire_ac_manufacturer_bombardier) + " " + mWhichAc);
		}
		else if(mACMaufacturer == AcQuestionnaireQA.ACManufacturer.CRJ) {
			mTextViewAC.setText(getString(R.string.ac_questionnaire_ac_manufacturer_crj) + " " + mWhichAc);
		}
		else if(mACMaufacturer == AcQuestionnaireQA.ACManufacturer.Embraer) {
			mTextViewAC.setText(getString(R.string.ac_questionnaire_ac_manufacturer_embraer) + " " + mWhichAc);
		}
		else if(mACMaufacturer == AcQuestionnaireQA.ACManufacturer.Other) {
			mTextViewAC.setText(getString(R.string.ac_questionnaire_ac_manufacturer_other) + " " + mWhichAc);
		}

		// Each row keeps its previous text when no constant matches. For a value still at 0 that
		// depends on how the constants are numbered.
		if(mCabinClass == AcQuestionnaireQA.CabinClass.First) {
			mTextViewClass.setText(getString(R.string.ac_questionnaire_class_first));
		}
		else if(mCabinClass == AcQuestionnaireQA.CabinClass.Business) {
			mTextViewClass.setText(getString(R.string.ac_questionnaire_class_business));
		}
		else if(mCabinClass == AcQuestionnaireQA.CabinClass.PremiumEco) {
			mTextViewClass.setText(getString(R.string.ac_questionnaire_class_premium_eco));
		}
		else if(mCabinClass == AcQuestionnaireQA.CabinClass.Economy) {
			mTextViewClass.setText(getString(R.string.ac_questionnaire_class_economy));
		}

		if(mTravelType == AcQuestionnaireQA.TravelType.Business) {
			mTextViewTravelType.setText(getString(R.string.ac_questionnaire_travel_type_business));
		}
		else if(mTravelType == AcQuestionnaireQA.TravelType.Leisure) {
			mTextViewTravelType.setText(getString(R.string.ac_questionnaire_travel_type_leisure));
		}

		if(mSeatingExperience == AcQuestionnaireQA.SeatingExperience.Exceptional) {
			mTextViewSeatingExperience.setText(getString(R.string.ac_questionnaire_seating_experience_exceptional));
		}
		else if(mSeatingExperience == AcQuestionnaireQA.SeatingExperience.Enjoyable) {
			mTextViewSeatingExperience.setText(getString(R.string.ac_questionnaire_seating_experience_enjoyable));
		}
		else if(mSeatingExperience == AcQuestionnaireQA.SeatingExperience.Miserable) {
			mTextViewSeatingExperience.setText(getString(R.string.ac_questionnaire_seating_experience_miserable));
		}
		else if(mSeatingExperience == AcQuestionnaireQA.SeatingExperience.Terrible) {
			mTextViewSeatingExperience.setText(getString(R.string.ac_questionnaire_seating_experience_terrible));
		}

		// Entertainment and overall experience both map through the yes/no constants to the same
		// generic labels.
		if(mEntertainmentAvailable == AcQuestionnaireQA.YesNo.Yes) {
			mTextViewEntertainment.setText(getString(R.string.generic_yes));
		}
		else if(mEntertainmentAvailable == AcQuestionnaireQA.YesNo.No) {
			mTextViewEntertainment.setText(getString(R.string.generic_no));
		}

		if(mOverallExperience == AcQuestionnaireQA.YesNo.Yes) {
			mTextViewOverallExperience.setText(getString(R.string.generic_yes));
		}
		else if(mOverallExperience == AcQuestionnaireQA.YesNo.No) {
			mTextViewOverallExperience.setText(getString(R.string.generic_no));
		}

		// Travel frequency has three options, so only these three constants produce text.
		if(mTravelFrequency == AcQuestionnaireQA.TravelingFrequency.Daily) {
			mTextViewTravelFrequency.setText(getString(R.string.ac_questionnaire_travel_frequency_daily));
		}
		else if(mTravelFrequency == AcQuestionnaireQA.TravelingFrequency.Weekly) {
			mTextViewTravelFrequency.setText(getString(R.string.ac_questionnaire_travel_frequency_weekly));
		}
		else if(mTravelFrequency == AcQuestionnaireQA.TravelingFrequency.Monthly) {
			mTextViewTravelFrequency.setText(getString(R.string.ac_questionnaire_travel_frequency_monthly));
		}
		
	}

	/**
	 * Submits the answers and shows a dialog that can only be closed with OK, which finishes the
	 * activity.
	 */
	private void showThankYou() {

		// Add answers
		mNetworkFeedbackManager.addAnswer("" + mACMaufacturer);
		mNetworkFeedbackManager.addAnswer(mWhichAc);
		mNetworkFeedbackManager.addAnswer("" + mCabinClass);
		mNetworkFeedbackManager.addAnswer("" + mTravelType);
		mNetworkFeedbackManager.addAnswer(mTravelExperience);
		mNetworkFeedbackManager.addAnswer("" + mSeatingExperience);
		mNetworkFeedbackManager.addAnswer("" + mSeatingExperienceComment);
		mNetworkFeedbackManager.addAnswer("" + mEntertainmentAvailable);
		mNetworkFeedbackManager.addAnswer("" + mOverallExperience);
		mNetworkFeedbackManager.addAnswer("" + mTravelFrequency);

		// The summary comment is added as an eleventh answer only when it is non-empty.
		String comment = mEditComment.getText().toString();
		if (comment.length() > 0)
			mNetworkFeedbackManager.addAnswer(comment);

		// endFeedback follows the last addAnswer, so every answer belongs to this session.
		mNetworkFeedbackManager.endFeedback();

		// The dialog is built on each send. The activity finishes only through its OK button.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_message_single);
		// With cancelable off, neither the back key nor a touch outside closes the dialog, so OK
		// is the only way out.
		dialog.setCancelable(false);

		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setText(R.string.networkfeedback_thankyou_title);
		textViewTitle.setTypeface(TYPEFACE.RobotoBold(this));

		TextView textViewContent = (TextView) dialog.findViewById(R.id.textViewContent);
		// The message resource is parsed as HTML, so markup in that string is rendered rather than
		// shown literally.
		textViewContent.setText(Html.fromHtml(getString(R.string.networkfeedback_thankyou_message)));
		textViewContent.setTypeface(TYPEFACE.RobotoLight(this));

		Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
		buttonOk.setText(R.string.generic_ok);
		buttonOk.setTypeface(TYPEFACE.RobotoLight(this));
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the activity finishes, so it does not outlive its
				// window.
				dialog.cancel();
				ACQuestionnaireActivity.this.finish();
			}
		});

		dialog.show();
	}
}
