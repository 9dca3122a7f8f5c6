/*
 * Hands every key event that reaches the view before the input method to an optional listener,
 * then runs the normal pre-IME handling. The listener sees keys such as Back without consuming
 * them.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports the keys it sees before the input method does (Back, Enter), so editing
 * can end on them.
 */
public class EditTextIme extends AppCompatEditText {

    public interface OnImeListener {
        void onIme(int keyCode, KeyEvent event);
    }

    private OnImeListener onImeListener = null;

    public EditTextIme(Context context) {
        super(context);
    }

    public EditTextIme(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImeListener(OnImeListener listener) {
        onImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onImeListener != null) {
            onImeListener.onIme(keyCode, event);
        }

        // Whatever the listener does, the return value comes from the superclass alone, which
        // decides whether the event is consumed.
        return super.onKeyPreIme(keyCode, event);
    }
}
