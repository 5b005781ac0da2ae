/*
 * Robolectric test that walks the aircraft questionnaire screen by screen, picking list positions
 * and typing text, then sends it and checks the stored NF result. Choosing, confirming the dialog
 * and reading back the stored answers come from the helpers of NetworkFeedbackActivityTest.
 */
package com.alvonia.feedback.gui;

import static com.alvonia.feedback.gui.NetworkFeedbackActivityTest.answers;
import static com.alvonia.feedback.gui.NetworkFeedbackActivityTest.choose;
import static com.alvonia.feedback.gui.NetworkFeedbackActivityTest.clickDialogOk;
import static com.alvonia.feedback.gui.NetworkFeedbackActivityTest.storedResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alvonia.feedback.R;
import com.alvonia.insight.enums.FileTypes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACQuestionnaireActivityTest {

    private ACQuestionnaireActivity mActivity;

    /**
     * The text is set before continue is clicked, so the step has its value when it is left.
     */
    private void type(int editId, String text, int continueId) {
        ((EditText) mActivity.findViewById(editId)).setText(text);
        mActivity.findViewById(continueId).performClick();
    }

    @Test
    public void theTenAnswersAndTheCommentAreStoredInOrder() throws Exception {
        mActivity = Robolectric.buildActivity(ACQuestionnaireActivity.class).setup().get();
        // List positions are 0-based while stored choices appear 1-based: position 1 here is
        // stored as 2, position 3 of the class list as 4, and position 0 of entertainment as 1.
        choose(mActivity, R.id.listViewQuestionnaireACManufacturer, 1);
        type(R.id.editTextQuestionnaireAC, "747-400", R.id.buttonContinueAC);
        choose(mActivity, R.id.listViewQuestionnaireClass, 3);
        choose(mActivity, R.id.listViewQuestionnaireTravelType, 1);
        type(R.id.editTextQuestionnaireBestExperience, "The crew", R.id.buttonContinueBestExperience);
        choose(mActivity, R.id.listViewQuestionnaireSeatingExperience, 2);
        type(R.id.editTextQuestionnaireSeatingExperienceComment, "Narrow", R.id.buttonContinueSeatingExperienceComment);
        choose(mActivity, R.id.listViewQuestionnaireEntertainment, 0);
        choose(mActivity, R.id.listViewQuestionnaireOverallExperience, 1);
        choose(mActivity, R.id.listViewQuestionnaireHowOften, 2);
        ((EditText) mActivity.findViewById(R.id.editComment)).setText("Wi-Fi dropped");
        mActivity.findViewById(R.id.buttonSend).performClick();
        clickDialogOk();

        assertTrue(mActivity.isFinishing());
        JSONObject result = storedResult(FileTypes.NF);
        assertEquals("P3_AC_QUESTIONNAIRE", result.getString("FeedbackName"));
        // Eleven entries in screen order: ten answers, with the typed texts between the choices,
        // and the free comment last.
        assertEquals("[2, 747-400, 4, 2, The crew, 3, Narrow, 1, 2, 3, Wi-Fi dropped]", answers(result).toString());
    }
}
