/*
 * Turns edits in a text field into deleteBackward and insertText calls on an ImeWindow, which
 * keeps the text on its side. When editing is not full-screen, onTextChanged repeats each edit as
 * it happens: it deletes the replaced characters, or makes one delete for a pending selection,
 * then inserts the new characters. When editing is full-screen, changes are ignored until an
 * editor action, which deletes the original text, inserts the final text ending in a newline, and
 * hides the IME window. setOriginText must be called before that action, because its length is
 * read there.
 */
package com.norvera.kworld.androiddrv;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

class TextInputWraper implements TextWatcher, TextView.OnEditorActionListener {
    protected ImeWindow mIMEWindow;
    protected int mSelectCount;
    protected String mOriginText;
    
    public TextInputWraper(ImeWindow ime) {
        mIMEWindow = ime;
        mSelectCount = 0;
    }

    public void setSelectCount(int selectCount) {
        // Negative counts are clamped to 0, which means no pending selection.
        mSelectCount = Math.max(selectCount, 0);
    }
    
    public void setOriginText(String originText) {
        mOriginText = originText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mIMEWindow.isFullScreenEdit()) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mIMEWindow.isFullScreenEdit()) {
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!mIMEWindow.isFullScreenEdit()) {
            // A pending selection is removed with a single deleteBackward whatever `before` is.
            // Example: 5 selected characters replaced by "a" give one delete, then an insert of
            // "a".
            if (mSelectCount > 0) {
                // do select delete first!!
                mIMEWindow.deleteBackward();
                mSelectCount = 0;
            } else {
                // Example: replacing 2 characters with "xy" gives before=2 and count=2, so two
                // deletes, then an insert of "xy".
                for (int idx = 0; idx < before; idx += 1) {
                    mIMEWindow.deleteBackward();
                }
            }
    
            if (count > 0) {
                // Inserts only the new characters, the range from start to start+count.
                String insertedText = s.subSequence(start, start+count).toString();
                mIMEWindow.insertText(insertedText);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
        if (mIMEWindow.isIMETextView(view) && mIMEWindow.isFullScreenEdit()) {
            // Deletes one character for each character of the original text, so the full-screen
            // text replaces it completely.
            for (int idx = mOriginText.length(); idx > 0; idx -= 1) {
                mIMEWindow.deleteBackward();
            }
            String insertedText = view.getText().toString();
            // An empty result becomes a single newline, and any other text gets a trailing newline
            // if it lacks one; "abc" is sent as "abc\n".
            if (insertedText.compareTo("") == 0) {
                insertedText = "\n";
            }
            if ('\n' != insertedText.charAt(insertedText.length()-1)) {
                insertedText += '\n';
            }
            mIMEWindow.insertText(insertedText);
            mIMEWindow.setVisible(false, "", 0, 0, 0, false, false, false, true);
        }
        // Returns false, so the editor's default action handling still runs.
        return false;
    }
}
