/*
 * Robolectric tests that drive the network feedback questionnaire through its three answer lists,
 * an optional comment and the send dialog, then read back what InsightCore stored. Each test
 * builds a fresh activity in setUp. choose, send and clickDialogOk act on that activity, while
 * storedResult and answers poll for the stored JSON record and parse it. The three lists must be
 * answered before the flipper reaches the comment page that send fills in.
 */
package com.alvonia.feedback.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.alvonia.feedback.R;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.stubs.SpeedtestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkFeedbackActivityTest {

    private NetworkFeedbackActivity mActivity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views can be looked
        // up at once.
        mActivity = Robolectric.buildActivity(NetworkFeedbackActivity.class).setup().get();
    }

    /**
     * Clicks the item at the given position, passing that position as both position and row id;
     * the item view comes from the adapter, so the row need not be laid out.
     */
    static void choose(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void clickDialogOk() {
        // Confirms the most recently shown dialog through its buttonOk view.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
    }

    /**
     * The one record of this type in InsightCore's result store, once its writer has stored it.
     */
    static JSONObject storedResult(FileTypes type) throws Exception {
        // Polls every 20 ms for up to 5 s until a record of this type has an id, since the result
        // is written off the test thread; after the deadline it reads anyway and the count
        // assertion below fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (InsightCore.getDatabaseHelper().getMaxId(type) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Long.MAX_VALUE reads with no upper limit, and exactly one record must exist, so a
        // duplicate write also fails.
        JSONArray records = new JSONArray(InsightCore.getDatabaseHelper().readResults(type, Long.MAX_VALUE));
        assertEquals(1, records.length());
        return records.getJSONObject(0);
    }

    static List<String> answers(JSONObject result) throws Exception {
        JSONArray pairs = result.getJSONArray("QuestionAnswerList");
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < pairs.length(); i++) {
            // Question numbers must run 1, 2, 3 in list order, so the returned answers are in
            // question order.
            assertEquals(i + 1, pairs.getJSONObject(i).getInt("QuestionNumber"));
            answers.add(pairs.getJSONObject(i).getString("Answer"));
        }
        return answers;
    }

    /**
     * Types the comment, presses send, confirms the dialog and requires that the activity then
     * finishes.
     */
    private void send(String comment) {
        ((EditText) mActivity.findViewById(R.id.editComment)).setText(comment);
        mActivity.findViewById(R.id.buttonSend).performClick();
        clickDialogOk();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void sendingStoresTheThreeAnswersAndTheComment() throws Exception {
        // List positions are zero-based while stored answers are one-based: positions 3, 4 and 2
        // become answers 4, 5 and 3.
        choose(mActivity, R.id.listViewQuestionnaireKindOfProblem, 3);
        choose(mActivity, R.id.listViewQuestionnaireWhere, 4);
        choose(mActivity, R.id.listViewQuestionnaireHowOften, 2);
        // After three answers the flipper shows child 3, the comment page.
        assertEquals(3, ((ViewFlipper) mActivity.findViewById(R.id.viewFlipper)).getDisplayedChild());
        send("In the tunnel");

        JSONObject result = storedResult(FileTypes.NF);
        assertEquals("P3_NETWORK_FEEDBACK", result.getString("FeedbackName"));
        // A non-empty comment is stored as a fourth answer after the three choices.
        assertEquals("[4, 5, 3, In the tunnel]", answers(result).toString());
    }

    @Test
    public void anEmptyCommentAddsNoAnswer() throws Exception {
        choose(mActivity, R.id.listViewQuestionnaireKindOfProblem, 1);
        choose(mActivity, R.id.listViewQuestionnaireWhere, 0);
        choose(mActivity, R.id.listViewQuestionnaireHowOften, 0);
        send("");

        // Positions 1, 0 and 0 give answers 2, 1 and 1, and with an empty comment the list stays
        // at three entries.
        assertEquals("[2, 1, 1]", answers(storedResult(FileTypes.NF)).toString());
    }

    @Test
    public void aSlowDataConnectionGetsASpeedtestThatIsStoredWithTheFeedback() throws Exception {
        ViewFlipper flipper = (ViewFlipper) mActivity.findViewById(R.id.viewFlipper);
        // The local speedtest server must be running before the dialog is confirmed; stopping it
        // in finally frees its port even if the wait fails.
        SpeedtestServer server = new SpeedtestServer(SpeedtestServer.DEFAULT_PORT);
        try {
            choose(mActivity, R.id.listViewQuestionnaireKindOfProblem, 0);
            choose(mActivity, R.id.listViewQuestionnaireWhere, 1);
            choose(mActivity, R.id.listViewQuestionnaireHowOften, 3);
            // Confirms the dialog that appears after the third answer for this combination, which
            // starts the speedtest instead of going straight to the comment page.
            clickDialogOk();
            long deadline = System.currentTimeMillis() + 60000;
            // Waits up to 60 s for the comment page, idling the main looper each round so results
            // posted by the speedtest reach the flipper.
            while (flipper.getDisplayedChild() != 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
        send("");

        // With a speedtest the feedback is stored under NFST, together with latency, download and
        // upload results, and nothing is stored under NF.
        JSONObject result = storedResult(FileTypes.NFST);
        assertEquals("[1, 2, 4]", answers(result).toString());
        assertTrue(result.getJSONObject("LatencyTest").getBoolean("Success"));
        assertTrue(result.getJSONObject("DownloadTest").getInt("MedValue") > 0);
        assertTrue(result.getJSONObject("UploadTest").getInt("MedValue") > 0);
        assertEquals(0, InsightCore.getDatabaseHelper().getMaxId(FileTypes.NF));
    }

    @Test
    public void backOnTheFirstPageCancelsAndStoresNothing() {
        // Pressing back on the first question page ends the activity without storing a result.
        mActivity.onBackPressed();

        assertTrue(mActivity.isFinishing());
        assertEquals(0, InsightCore.getDatabaseHelper().getMaxId(FileTypes.NF));
    }
}
