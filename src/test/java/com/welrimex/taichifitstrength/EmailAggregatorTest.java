/*
 * Drives the email prompt that MainActivity opens at start. Each test fills the EditText of the
 * latest AlertDialog, clicks a button and then idles the main looper so that posted work runs. The
 * tests expect three outcomes. A valid address reaches StandInServer's contact list and sets
 * "done_email_question" in the "prefName" preferences, after which a new EmailAggregator shows
 * nothing. A malformed address opens a dialog offering retry or cancel. A failed send leaves the
 * flag unset, so the prompt is asked again.
 */
package com.welrimex.taichifitstrength;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EmailAggregatorTest {
    static final String PROMPT = "Please confirm your email:";

    MainActivity mActivity;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        // setup() runs onCreate, which already shows the first prompt, so the tests answer that
        // dialog instead of opening their own.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void validAddressIsSentAndNotAskedAgain() throws Exception {
        answerPrompt("user@example.com");
        waitForToast();

        assertEquals("Your E-Mail was successfully registered. Thank you!", ShadowToast.getTextOfLatestToast());
        // CONTACTS grows by one on each successful add, so the address just sent is its last
        // entry.
        Map<String, String> contact = StandInServer.CONTACTS.get(StandInServer.CONTACTS.size() - 1);
        assertEquals("user@example.com", contact.get("E-Mail"));
        assertEquals(mActivity.getString(R.string.ontraport_last_item_code), contact.get("Last Item Code"));
        assertEquals(mActivity.getString(R.string.ontraport_product_id), contact.get("Last Item Description"));
        assertTrue(emailQuestionDone());

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // With the flag set, show() opens no dialog, so the latest dialog is still the same
        // object.
        new EmailAggregator(mActivity).show();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void malformedAddressOffersRetryAndCancel() {
        answerPrompt("not-an-address");
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong E-Mail address provided, please try again.", shadowOf(wrong).getMessage());

        click(wrong, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PROMPT, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // An empty answer leads to the wrong-address dialog as well; its negative button closes it
        // without opening another prompt.
        answerPrompt("");
        wrong = ShadowAlertDialog.getLatestAlertDialog();
        click(wrong, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(wrong.isShowing());
        assertSame(wrong, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(emailQuestionDone());
    }

    @Test
    public void backOnEitherDialogStillFinishes() {
        // A one-element array lets the anonymous subclass count onFinish calls from inside its
        // method.
        final int[] finished = {0};
        EmailAggregator aggregator = new EmailAggregator(mActivity) {
            @Override
            void onFinish() {
                finished[0]++;
            }
        };
        aggregator.show();
        // Pressing back on the prompt counts as one finish; pressing back on the wrong-address
        // dialog below counts as a second.
        back(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, finished[0]);

        aggregator.show();
        answerPrompt("not-an-address");
        back(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, finished[0]);
    }

    @Test
    public void unreachableServiceShowsErrorAndAsksAgain() throws Exception {
        // With the server stopped, the HTTPS send fails, so the error toast appears and the flag
        // stays false.
        StandInServer.stop();
        answerPrompt("user@example.com");
        waitForToast();

        assertEquals("An error ocurred while sending the E-Mail address.", ShadowToast.getTextOfLatestToast());
        assertFalse(emailQuestionDone());
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        new EmailAggregator(mActivity).show();
        // Because nothing was recorded, a new show() opens a fresh prompt.
        assertNotSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PROMPT, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private void answerPrompt(String email) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(email);
        click(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the click posted to the main looper, such as the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(AlertDialog dialog) {
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The send runs on AsyncTask's thread; its result reaches the main looper when that ends.
    private static void waitForToast() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, and idles the looper each time so a
        // posted toast can show. On timeout it returns quietly, and the following assertion then
        // fails.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean emailQuestionDone() {
        // Reads the flag the tests expect to be set after a successful send; it defaults to false
        // when it was never written.
        return mActivity.getSharedPreferences("prefName", Context.MODE_PRIVATE).getBoolean("done_email_question", false);
    }
}
