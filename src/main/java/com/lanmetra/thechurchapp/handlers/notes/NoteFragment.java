/*
 * Edits one note as a title and a rich-text body, and saves it back through its NoteHandler as
 * HTML. The body is loaded from the note's HTML into spans once per created view. Toolbar buttons
 * then toggle bold and italic spans, bullet spans over whole paragraphs, or typed "1. " number
 * prefixes. After every text change or button press, updateToolbar reads the formats at the
 * selection and its paragraph to set which buttons are checked, and saving turns the spans back
 * into HTML.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.widgets.RichTextToolbar;

/**
 * The note screen: the note's title and text, edited with the rich-text toolbar (bold, italic,
 * numbered and bulleted lists). Save sends the note through NoteHandler.save.
 */
public class NoteFragment extends HandlerFragment implements RichTextToolbar.OnToolbarButtonListener {
    private EditText titleView = null;
    private EditText bodyView = null;
    private RichTextToolbar toolbar = null;
    private boolean fieldsFilled = false;

    public NoteFragment() {
        super();
    }

    public NoteFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.note;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleView = (EditText) findViewById(R.id.note_title);
        bodyView = (EditText) findViewById(R.id.note_body);
        toolbar = (RichTextToolbar) findViewById(R.id.note_toolbar);
        // The toolbar's button clicks come back to this fragment through onButtonClicked.
        toolbar.setDelegate(this);
        // Any text change, such as a typed or deleted character, refreshes the checked buttons;
        // moving the cursor alone does not fire this watcher.
        bodyView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateToolbar();
            }
        });
        // A new view has empty fields, so the next initializeContent must fill them again.
        fieldsFilled = false;

        return view;
    }

    /**
     * Fills the fields from the note once per view, so edits survive the screen coming back.
     */
    @Override
    public void initializeContent() {
        if (handler == null) {
            return;
        }

        // The screen title is taken from the handler on every call, even when the fields are
        // already filled.
        setTitle(handler.getTitle());

        if (!fieldsFilled && titleView != null) {
            // The cast assumes this fragment is only ever given a NoteHandler; any other handler
            // type throws ClassCastException.
            NoteHandler note = (NoteHandler) handler;
            titleView.setText(note.getTitle());
            // A null body leaves the field empty; otherwise the stored HTML becomes spans through
            // fromHtml.
            bodyView.setText(note.body != null ? fromHtml(note.body) : null);
            fieldsFilled = true;
        }

        showContent();
    }

    @Override
    protected void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // SHOW_AS_ACTION_ALWAYS keeps Save on the action bar rather than in the overflow menu.
        menu.add(Menu.NONE, R.id.menuitem_save, Menu.NONE, R.string.notes_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuitem_save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the note and, on the note's own screen, closes it.
     */
    public void save() {
        // Before onCreateView runs there are no fields to read, so nothing is saved.
        if (handler == null || titleView == null) {
            return;
        }

        ((NoteHandler) handler).save(titleView.getText().toString(), toHtml(bodyView.getText()));
        Toast.makeText(getActivity(), R.string.notes_saved, Toast.LENGTH_SHORT).show();

        if (getActivity() instanceof FragmentHostActivity) {
            getActivity().finish();
        }
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (buttonId == R.id.button_bold) {
            toggleStyle(Typeface.BOLD);
        } else if (buttonId == R.id.button_italic) {
            toggleStyle(Typeface.ITALIC);
        } else if (buttonId == R.id.button_bulletedlist) {
            toggleBullets();
        } else if (buttonId == R.id.button_numberedlist) {
            toggleNumbers();
        }

        // Runs after every button press, so the checked states follow the new spans or prefixes.
        updateToolbar();
    }

    /**
     * Checks the buttons of the formats at the selection.
     */
    private void updateToolbar() {
        if (toolbar == null) {
            return;
        }

        Editable text = bodyView.getText();
        // With no selection, start and end are both the cursor position, and a style then counts
        // as on only when a span starts at or before the cursor and ends at or after it.
        int start = bodyView.getSelectionStart();
        int end = bodyView.getSelectionEnd();
        // The list buttons reflect only the paragraph that holds the selection start, not every
        // selected paragraph.
        int lineStart = paragraphStart(text, start);

        toolbar.setItemChecked(R.id.button_bold, hasStyle(text, start, end, Typeface.BOLD));
        toolbar.setItemChecked(R.id.button_italic, hasStyle(text, start, end, Typeface.ITALIC));
        toolbar.setItemChecked(R.id.button_bulletedlist, hasBullet(text, lineStart));
        toolbar.setItemChecked(R.id.button_numberedlist, numberPrefixLength(text, lineStart) > 0);
    }

    // =============================================
    // Formats
    // =============================================

    private static boolean hasStyle(Spanned text, int start, int end, int style) {
        // A style is reported only when a single span of it covers the whole range; for example,
        // bold over 0-5 and over 5-10 does not count for the range 3-7.
        for (StyleSpan span : text.getSpans(start, end, StyleSpan.class)) {
            if (span.getStyle() == style && text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end) {
                return true;
            }
        }

        return false;
    }

    /**
     * Makes the selected text bold or italic, or plain again when all of it already is.
     */
    private void toggleStyle(int style) {
        Editable text = bodyView.getText();
        int start = bodyView.getSelectionStart();
        int end = bodyView.getSelectionEnd();
        // An empty selection has nothing to style, so this button press only refreshes the
        // toolbar.
        if (start >= end) {
            return;
        }

        // This is decided before any span changes, because the loop below strips the style from
        // the selection.
        boolean styled = hasStyle(text, start, end, style);

        // the style is taken off the selection; the parts of its spans outside it keep it
        for (StyleSpan span : text.getSpans(start, end, StyleSpan.class)) {
            if (span.getStyle() != style) {
                continue;
            }

            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);

            // For example, bold over 0-10 with the selection 3-6 leaves bold over 0-3 and 6-10 and
            // the selection plain.
            if (spanStart < start) {
                text.setSpan(new StyleSpan(style), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (spanEnd > end) {
                text.setSpan(new StyleSpan(style), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (!styled) {
            // The partial pieces were removed first, so the single span added over the selection
            // never overlaps another span of the same style.
            text.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Puts a bullet before each selected paragraph, or takes the bullets off when the first has one.
     */
    private void toggleBullets() {
        Editable text = bodyView.getText();
        // The selection is widened to whole paragraphs: from the start of the first paragraph to
        // the end of the last, without its line break.
        int start = paragraphStart(text, bodyView.getSelectionStart());
        int end = paragraphEnd(text, bodyView.getSelectionEnd());
        // Only the first paragraph decides whether bullets go on or come off for all of them.
        boolean bulleted = hasBullet(text, start);

        // the bullet of the paragraph before only touches the selection
        for (BulletSpan bullet : text.getSpans(start, end, BulletSpan.class)) {
            // Bullets that start inside the range are removed in both cases, so adding bullets
            // never stacks a second one on a paragraph.
            if (text.getSpanStart(bullet) >= start) {
                text.removeSpan(bullet);
            }
        }

        if (bulleted) {
            return;
        }

        // For example, with all of "ab\ncd" selected, start is 0 and end is 5; the first pass
        // spans 0-3 with the break, the second spans 3-5, and lineStart 6 ends the loop.
        for (int lineStart = start; lineStart <= end; ) {
            int lineEnd = paragraphEnd(text, lineStart);
            // a paragraph span ends after the paragraph's line break
            text.setSpan(new BulletSpan(), lineStart, Math.min(lineEnd + 1, text.length()), Spanned.SPAN_PARAGRAPH);
            lineStart = lineEnd + 1;
        }
    }

    /**
     * Numbers the selected paragraphs "1. ", "2. ", ..., or takes the numbers off when the first
     * has one.
     */
    private void toggleNumbers() {
        Editable text = bodyView.getText();
        int start = paragraphStart(text, bodyView.getSelectionStart());
        // As with bullets, the first paragraph decides: a number there removes the number from
        // every selected paragraph, and otherwise all of them are renumbered from 1.
        boolean numbered = numberPrefixLength(text, start) > 0;
        int number = 1;

        // The end is recomputed on each pass, because deleting and inserting prefixes shifts the
        // text after them.
        for (int lineStart = start; lineStart <= paragraphEnd(text, bodyView.getSelectionEnd()); number++) {
            int prefixLength = numberPrefixLength(text, lineStart);
            // Any old prefix is removed first, so renumbering a partly numbered selection does not
            // double the prefix; with no prefix this deletes nothing.
            text.delete(lineStart, lineStart + prefixLength);

            if (!numbered) {
                // For example, three paragraphs get "1. ", "2. " and "3. ", the same form
                // numberPrefixLength later detects.
                text.insert(lineStart, number + ". ");
            }

            // Measured after the edit, so the next paragraph is found past the new prefix.
            lineStart = paragraphEnd(text, lineStart) + 1;
        }
    }

    private static boolean hasBullet(Spanned text, int lineStart) {
        // getSpans over an empty range at lineStart also returns the previous paragraph's bullet,
        // which ends there; the start check keeps only a bullet that begins this paragraph.
        for (BulletSpan bullet : text.getSpans(lineStart, lineStart, BulletSpan.class)) {
            if (text.getSpanStart(bullet) == lineStart) {
                return true;
            }
        }

        return false;
    }

    private static int paragraphStart(CharSequence text, int offset) {
        int start = Math.max(offset, 0);
        // Walks back to just after the previous line break, or to 0; for example, offset 4 in
        // "ab\ncd" gives 3.
        while (start > 0 && text.charAt(start - 1) != '\n') {
            start--;
        }

        return start;
    }

    private static int paragraphEnd(CharSequence text, int offset) {
        int end = Math.max(offset, 0);
        // Stops on the line break itself, so the result excludes it; for example, offset 0 in
        // "ab\ncd" gives 2.
        while (end < text.length() && text.charAt(end) != '\n') {
            end++;
        }

        return end;
    }

    /**
     * @return the length of a "12. " number at the paragraph start, 0 when there is none.
     */
    private static int numberPrefixLength(CharSequence text, int lineStart) {
        int i = lineStart;
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }

        // The digits must be followed by ". " within the text; for example, "12. x" gives 4, while
        // "12." at the end of the text, or "12x", gives 0.
        boolean numbered = i > lineStart && i + 1 < text.length() && text.charAt(i) == '.' && text.charAt(i + 1) == ' ';
        return numbered ? i + 2 - lineStart : 0;
    }

    // =============================================
    // HTML
    // =============================================

    /**
     * Paragraphs are read as single lines, as toHtml writes them, and the line breaks read after
     * the last one are dropped, so a saved note reads back as it was written.
     */
    private static Spanned fromHtml(String html) {
        // Releases before API 24 lack the flag argument, so they use the older single-argument
        // parse.
        SpannableStringBuilder text = new SpannableStringBuilder(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(html));

        // For example, a body read as "hi\n\n" is cut to "hi".
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text.delete(text.length() - 1, text.length());
        }

        return text;
    }

    /**
     * Paragraphs are written one by one, so bullets become list items.
     */
    private static String toHtml(Spanned text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // TO_HTML_PARAGRAPH_LINES_INDIVIDUAL wraps each line in its own paragraph element;
            // before API 24 the single-argument form is used, with its default paragraph handling.
            return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
        }

        return Html.toHtml(text);
    }
}
