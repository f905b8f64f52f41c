/*
 * Tests the game's on-screen windows on a running activity set up by EngineTestBase: the modal
 * message window, the IME text window in its inline and full-screen modes, and the exit dialogs.
 * What the Java side sends to the engine is recorded as strings in the shared ENGINE list, so
 * tests compare exact call sequences. Visibility and text changes don't take effect immediately,
 * so tests poll with waitUntil instead of asserting right after a call.
 */
package com.norvera.kworld.androiddrv;

import static com.norvera.kworld.androiddrv.EngineShadows.ENGINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elsavex.indonesiamyth.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class WindowsTest extends EngineTestBase {
    @Test
    public void messageWindowBlocksTheEngineUntilOk() {
        MessageWindow messageWindow = mActivity.getMainWindow().getMessageWindow();
        // showModal runs on a separate engine thread because it blocks until OK is pressed. On the
        // test thread it would block the click that releases it.
        EngineCall call = engineThread(() -> {
            messageWindow.setContentText("Server is busy");
            messageWindow.setButtonText("Retry");
            messageWindow.showModal(0);
        });
        waitUntil(() -> messageWindow.getVisibility() == View.VISIBLE);
        assertEquals("Server is busy", messageWindow.getContentText().getText().toString());
        assertEquals("Retry", ((TextView) mActivity.findViewById(R.id.messagebuttonok)).getText().toString());
        // While the window is shown, the modal call must still be blocked.
        assertFalse(call.isDone());
        mActivity.findViewById(R.id.messagebuttonok).performClick();
        call.finish();
        // Closing leaves the window INVISIBLE rather than GONE.
        waitUntil(() -> messageWindow.getVisibility() == View.INVISIBLE);
    }

    private ImeWindow imeWindow() {
        return mActivity.findViewById(R.id.imewindow);
    }

    @Test
    public void inlineEditsReachTheEngineAsDeleteAndInsert() {
        EditText text = mActivity.findViewById(R.id.imetext);
        // Reading the arguments from the assertions: the text, a length limit of 8, selection 5 to
        // 5, then four flags. The third flag makes the field a password field, and the last one,
        // false, keeps the window hidden in inline mode.
        imeWindow().setVisible(true, "hello", 8, 5, 5, false, false, true, false);
        waitUntil(() -> text.getText().toString().equals("hello"));
        assertEquals(View.INVISIBLE, imeWindow().getVisibility());
        assertEquals(5, text.getSelectionStart());
        assertTrue((text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);

        // In inline mode each edit goes straight to the engine. Removing the "o" becomes one
        // deleteBackward, and inserting "p!" becomes one insert.
        text.getText().delete(4, 5);
        text.getText().insert(4, "p!");
        assertEquals(List.of("deleteBackward", "insert p!"), ENGINE);
        // The limit of 8 truncates this append. "hellp!" is 6 characters, so only "12" of "123456"
        // fits, giving "hellp!12".
        text.getText().append("123456");
        assertEquals("hellp!12", text.getText().toString());
    }

    @Test
    public void fullScreenOkReplacesTheTextEndingInANewlineAndCancelHides() {
        EditText text = mActivity.findViewById(R.id.imetext);
        // The inline call loads "abc" first. The same call with the last flag set to true then
        // opens the full-screen window.
        imeWindow().setVisible(true, "abc", 0, 0, 3, false, false, false, false);
        waitUntil(() -> text.getText().toString().equals("abc"));
        imeWindow().setVisible(true, "abc", 0, 0, 3, false, false, false, true);
        waitUntil(() -> imeWindow().getVisibility() == View.VISIBLE);
        ENGINE.clear();
        // In full-screen mode edits are held back, so setText alone sends nothing to the engine.
        text.setText("xy");
        assertTrue(ENGINE.isEmpty());
        mActivity.findViewById(R.id.okbutton).performClick();
        // On OK, the old text is removed one character at a time, three deleteBackward calls for
        // the three characters of "abc". The new text is then inserted with a trailing newline.
        assertEquals(List.of("deleteBackward", "deleteBackward", "deleteBackward", "insert xy\n"), ENGINE);
        waitUntil(() -> imeWindow().getVisibility() == View.INVISIBLE);

        imeWindow().setVisible(true, "abc", 0, 0, 3, false, false, false, true);
        waitUntil(() -> imeWindow().getVisibility() == View.VISIBLE);
        mActivity.findViewById(R.id.cancelbutton).performClick();
        waitUntil(() -> imeWindow().getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aFieldWithoutALimitTakesAnyLengthAfterALimitedOne() {
        EditText text = mActivity.findViewById(R.id.imetext);
        imeWindow().setVisible(true, "Jakarta", 10, 7, 7, false, false, false, false);
        waitUntil(() -> text.getText().toString().equals("Jakarta"));
        // A limit of 0 means no limit. If the earlier limit of 10 had stayed, this 20-character
        // text and the appended " Kota" (25 characters in all) would be cut short.
        imeWindow().setVisible(true, "Surabaya Utara Timur", 0, 0, 20, false, false, false, true);
        waitUntil(() -> imeWindow().getVisibility() == View.VISIBLE);
        assertEquals("Surabaya Utara Timur", text.getText().toString());
        text.append(" Kota");
        ENGINE.clear();
        mActivity.findViewById(R.id.okbutton).performClick();
        // Only the last entry is checked. The deletes for the old text come before it.
        assertEquals("insert Surabaya Utara Timur Kota\n", ENGINE.get(ENGINE.size() - 1));
    }

    private AlertDialog shownDialog() {
        // Waits for a dialog that is actually showing, not just created. The cast fails if the
        // latest dialog isn't an AlertDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitDialogsOfferBackToGameOnlyWhenAsked() {
        // Passing 1 asks for a "Back To Game" choice next to the exit button.
        mActivity.requestExit(1, "Leave the battle?");
        AlertDialog dialog = shownDialog();
        assertEquals("Leave the battle?", shadowOf(dialog).getMessage().toString());
        assertEquals("Back To Game", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper is idled so the click's dismissal runs before the dialog's state is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(mActivity.isFinishing());

        mActivity.requestExit(0, "Maintenance");
        AlertDialog exitOnly = shownDialog();
        // Each request builds a new dialog rather than reusing the earlier one.
        assertTrue(exitOnly != dialog);
        // With 0, the negative button still exists but is GONE.
        assertEquals(View.GONE, exitOnly.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("Exit Game", exitOnly.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        exitOnly.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Choosing Exit both finishes the activity and kills its own process.
        assertTrue(mActivity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void exitWithoutChoiceCannotBeCancelled() {
        mActivity.reqeustExitNoChoice("Your session ended");
        AlertDialog dialog = shownDialog();
        // The dialog can't be cancelled, so back can't dismiss it. The test closes it from code
        // through the main window instead, passing false with blank texts and null listeners.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        mActivity.getMainWindow().setAlertDialogVisible(false, "", "", "", null, "", null, false);
        waitUntil(() -> !dialog.isShowing());
    }
}
