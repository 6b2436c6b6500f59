/*
 * Keeps the chosen users as chips inside the editable text itself: each chip is the name plus a ",
 * " separator, marked by a ChipSpan that draws only the name on a rounded background. Chips come
 * in through addChip, either from a drop-down pick or from a caller, and go out through removeChip
 * or through a user edit that damages a chip's text, after which removeBrokenChips deletes what is
 * left of it. Every edit the view makes on its own text is wrapped in the shared updating flag so
 * the text watcher skips it. Each path ends in checkChipsChanged, which calls the listener only
 * when the ordered list of user ids differs from the last one reported.
 */
package at.meldalin.quatscha.views.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.User;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A recipient field that shows the chosen users as chips. A chip is the user's name drawn on a
 * rounded background; deleting into it removes the whole chip. Picking a user from the drop-down
 * replaces the typed text with a chip. Every change of the chip set is reported to the
 * ChipsChangedListener.
 */
public class UserSelectEditTextView extends MultiAutoCompleteTextView {

    public interface ChipsChangedListener {
        void onChipsChanged();
    }

    /**
     * Stays null until set; checkChipsChanged then simply skips the call.
     */
    private ChipsChangedListener chipsChangedListener;
    /**
     * Own copy of the tokenizer handed to setTokenizer, used by replaceText to find where the
     * typed token begins.
     */
    private Tokenizer tokenizer;
    /**
     * The ids last reported to the listener, in text order; it starts empty, so adding the first
     * chip always counts as a change.
     */
    private int[] lastUserIds = new int[0];
    /**
     * True while the view edits its own text, so afterTextChanged does not treat those edits as
     * user damage or report them twice.
     */
    private boolean updating = false;

    public UserSelectEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only User items become chips; other items are ignored, though the typed token
                // has already been removed by replaceText at that point.
                Object item = getAdapter().getItem(position);
                if (item instanceof User) {
                    User user = (User) item;
                    addChip(UserChipEntry.create(user.getNickname(), user.getUserId(), user.getPhotoUrl(), user.getSex()));
                }
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updating) {
                    // Broken chips are removed before the ids are compared, so a half-deleted chip
                    // is already gone from the reported list.
                    removeBrokenChips(s);
                    checkChipsChanged();
                }
            }
        });
    }

    public void setChipsChangedListener(ChipsChangedListener listener) {
        this.chipsChangedListener = listener;
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        super.setTokenizer(t);
        this.tokenizer = t;
    }

    /**
     * The picked item becomes a chip in the item click listener, so the typed token is only
     * removed here.
     */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        // Deletes from the token start to the cursor; with no tokenizer set, it deletes from the
        // very start of the text.
        int start = tokenizer != null ? tokenizer.findTokenStart(editable, end) : 0;
        // Guards the delete so the text watcher does not run on it; the chip is appended
        // afterwards by the item click listener.
        updating = true;
        editable.delete(start, end);
        updating = false;
    }

    /**
     * @return the user ids of all chips, in text order
     */
    public int[] getUserIds() {
        ChipSpan[] spans = getChipSpans(getText());
        int[] ids = new int[spans.length];
        for (int i = 0; i < spans.length; i++) {
            ids[i] = spans[i].entry.getUserId();
        }
        return ids;
    }

    /**
     * Appends a chip; a user that already has a chip is not added twice.
     */
    public void addChip(UserChipEntry entry) {
        // Duplicates are detected by user id only, so two entries with the same id but different
        // names still give one chip.
        for (int id : getUserIds()) {
            if (id == entry.getUserId()) {
                return;
            }
        }

        Editable editable = getText();
        String chipText = entry.getName() + ", ";
        updating = true;
        // drop a half typed name after the last chip
        int lastEnd = 0;
        // lastEnd becomes the end of the chip furthest right; with no chips it stays 0, so all
        // typed text is dropped. Example: chips covering offsets 0 to 10 and "ab" typed after them
        // gives length 12, so offsets 10 to 12 are deleted.
        for (ChipSpan span : getChipSpans(editable)) {
            lastEnd = Math.max(lastEnd, editable.getSpanEnd(span));
        }
        if (editable.length() > lastEnd) {
            editable.delete(lastEnd, editable.length());
        }
        int start = editable.length();
        editable.append(chipText);
        // Exclusive on both ends, so text typed directly before or after the chip does not become
        // part of its span.
        editable.setSpan(new ChipSpan(entry, chipText), start, start + chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        updating = false;
        // Moves the cursor after the new chip; this changes no text, so it is safe outside the
        // updating guard.
        setSelection(editable.length());
        // Called explicitly because the edits above were hidden from the text watcher.
        checkChipsChanged();
    }

    public void removeChip(int userId) {
        Editable editable = getText();
        updating = true;
        for (ChipSpan span : getChipSpans(editable)) {
            // Deletes every chip with that id; addChip keeps ids unique, so normally only one
            // matches.
            if (span.entry.getUserId() == userId) {
                int start = editable.getSpanStart(span);
                int end = editable.getSpanEnd(span);
                // The span is detached before its text is deleted, so the deletion does not leave
                // a shrunk span behind.
                editable.removeSpan(span);
                editable.delete(start, end);
            }
        }
        updating = false;
        checkChipsChanged();
    }

    private ChipSpan[] getChipSpans(Spanned text) {
        final Spanned spanned = text;
        ChipSpan[] spans = spanned.getSpans(0, spanned.length(), ChipSpan.class);
        // getSpans gives no order guarantee
        Arrays.sort(spans, new java.util.Comparator<ChipSpan>() {
            @Override
            public int compare(ChipSpan a, ChipSpan b) {
                // Subtracting is safe here because span starts are non-negative offsets within the
                // text.
                return spanned.getSpanStart(a) - spanned.getSpanStart(b);
            }
        });
        return spans;
    }

    /**
     * A chip whose text was partly deleted is removed completely.
     */
    private void removeBrokenChips(Editable s) {
        ArrayList<ChipSpan> broken = new ArrayList<ChipSpan>();
        for (ChipSpan span : getChipSpans(s)) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // A start or end below 0 means the span is no longer attached; otherwise the covered
            // text must still equal the text set at creation, separator included. Example: a chip
            // "Abc, " at offsets 0 to 5 with its trailing space deleted covers "Abc," at offsets 0
            // to 4, which differs, so it is marked broken.
            if (start < 0 || end < 0 || !s.subSequence(start, end).toString().equals(span.text)) {
                broken.add(span);
            }
        }
        if (broken.isEmpty()) {
            return;
        }
        updating = true;
        // Spans are collected first and removed in a second pass, and each position is read again
        // here because an earlier deletion shifts the chips after it.
        for (ChipSpan span : broken) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // A span that is detached or already empty has no text left to delete.
            if (start >= 0 && end > start) {
                s.delete(start, end);
            }
        }
        updating = false;
    }

    private void checkChipsChanged() {
        int[] ids = getUserIds();
        // Arrays.equals is order-sensitive, so reordered chips also count as a change.
        if (!Arrays.equals(ids, lastUserIds)) {
            lastUserIds = ids;
            if (chipsChangedListener != null) {
                chipsChangedListener.onChipsChanged();
            }
        }
    }

    /**
     * Draws the chip's name (without the separator) on a rounded background.
     */
    private class ChipSpan extends ReplacementSpan {
        /**
         * The user the chip stands for; its name is what gets measured and drawn.
         */
        final UserChipEntry entry;
        /**
         * The exact text inserted for the chip, name plus ", ", which removeBrokenChips compares
         * against the current text.
         */
        final String text;

        ChipSpan(UserChipEntry entry, String text) {
            this.entry = entry;
            this.text = text;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            int padding = getPadding();
            // Reserves one more padding than the background drawn in draw, leaving a gap after
            // each chip. Example: at density 2 the padding is 12, so a name 100 px wide takes 136
            // px, of which the background fills 124.
            return (int) paint.measureText(entry.getName()) + 3 * padding;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            int padding = getPadding();
            float width = paint.measureText(entry.getName()) + 2 * padding;
            // The paint's color is saved and restored, so the name is drawn in the original text
            // color and the shared paint is not left grey.
            int color = paint.getColor();
            paint.setColor(getResources().getColor(R.color.lightgrey));
            canvas.drawRoundRect(new RectF(x, top, x + width, bottom), padding, padding, paint);
            paint.setColor(color);
            canvas.drawText(entry.getName(), x + padding, y, paint);
        }

        private int getPadding() {
            // Six density-independent pixels converted to pixels, truncated; at density 1.5 this
            // gives 9.
            return (int) (getResources().getDisplayMetrics().density * 6);
        }
    }
}
