/*
 * Shows a list of Address objects as chip images inside an editable text field. The text holds
 * each entry's name, or its address when the name is null, followed by '|', and an ImageSpan over
 * each range draws a bitmap of an inflated TextView. The internal TextWatcher treats a typed '|'
 * as the end of a new TO address and a deletion from text ending in '|' as removal of the last
 * address; both paths rebuild the text through generateChips. mAddedChip is shared by addChip, the
 * watcher and generateChips so that the text swap from a rebuild is not read as a user deletion.
 * Selection is held at or after the last separator, and an attached outside TextWatcher receives
 * forwarded callbacks.
 */
package io.garvilin.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import io.garvilin.android.R;
import io.garvilin.android.pojo.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
public class ChipEditTextView extends EVOEditText {
    /**
     * The three separator forms must agree: the regex-escaped form for split, the string for
     * contains and join, and the char for per-character checks.
     */
    private String mseparatorRegex = "\\|";
    private String mseparator = "|";
    private char mseparatorChar = '|';
    /**
     * Last selection accepted by onSelectionChanged, restored when the caret moves into the chip
     * area.
     */
    private int mLastStartSelection = 0;
    private int mLastEndSelection = 0;
    /**
     * Ordered so that entry i matches the i-th chip span built by generateChips.
     */
    private List<Address> mEmailAddresses;
    /**
     * Set just before a rebuild so the watcher skips chip removal for that text change, then
     * cleared at the end of onTextChanged.
     */
    private boolean mAddedChip = false;
    private TextWatcher mTextWatcher;

    public ChipEditTextView(Context context) {
        super(context);
        init();
    }

    public ChipEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChipEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Registers the internal watcher below, which also forwards events to any watcher set
        // through attachTextWatcher.
        addTextChangedListener(textWatcher);
    }

    public void setEmailAddresses(List<Address> emailAddresses) {
        // The list is copied, so later changes to the caller's list do not reach the chips.
        mEmailAddresses = new ArrayList<>(emailAddresses);
        generateChips();
    }

    public void attachTextWatcher(TextWatcher textWatcher) {
        this.mTextWatcher = textWatcher;
    }

    public List<Address> getKeys() {
        return mEmailAddresses;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // When the action bits share any bit with IME_ACTION_DONE, XOR clears exactly those bits
        // and DONE is set in their place.
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0) {
            outAttrs.imeOptions ^= imeActions;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        // Clearing this flag lets the keyboard's enter key show the action instead of a plain
        // newline.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return connection;
    }

    /**
     * Returns the whole text when it has no separator, null when it ends in '|' or a space, or
     * else the piece after the last '|'; for "Ann|bo" the result is "bo".
     */
    public String getFilter() {
        String filter = getText().toString();

        if (filter.contains(mseparator)) {
            String[] filters = filter.split(mseparatorRegex);
            char lastCharacter = filter.charAt(filter.length() - 1);
            if (lastCharacter == mseparatorChar || lastCharacter == ' ') {
                filter = null;
            } else {
                filter = filters[filters.length - 1];
            }
        }
        return filter;
    }

    /**
     * An address that is already present with the same type is removed, so repeat calls toggle it;
     * with a different type only the type changes; a new address is appended.
     */
    public void addChip(Address emailAddress) {
        int index = contains(emailAddress);
        if (index != -1) {
            if (emailAddress.getType() == mEmailAddresses.get(index).getType()) {
                // The rebuild after a removal shortens the text, which would otherwise look like a
                // user deletion to the watcher.
                mAddedChip = true;
                mEmailAddresses.remove(index);
            } else {
                mEmailAddresses.get(index).setType(emailAddress.getType());
            }
        } else {
            mEmailAddresses.add(emailAddress);
        }
        generateChips();
    }

    /**
     * Matches on the address string alone and returns -1 when no entry matches.
     */
    public int contains(Address newAddress) {
        int index = -1;
        for (Address address : mEmailAddresses) {
            if (address.getAddress().equals(newAddress.getAddress())) {
                index = mEmailAddresses.indexOf(address);
                break;
            }
        }
        return index;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        // The callbacks must arrive in the order before, on, after: mText and mEndsWithSeparator
        // are recorded first, and the flags set in onTextChanged are read in afterTextChanged.
        boolean mEndsWithSeparator = false;
        private String mText;
        private boolean mGenerateChips = false;
        private boolean mRemoveChip = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mGenerateChips = false;
            mRemoveChip = false;

            // A shrink counts as a chip deletion only when the text before the edit ended in '|'
            // and the change does not come from a rebuild.
            if (before > count && !mAddedChip) {
                if (mEndsWithSeparator) {
                    mRemoveChip = true;
                }
            } else if (count >= 1) {
                if (s.charAt(start) == mseparatorChar) {
                    mGenerateChips = true;
                }
            }

            // The outside watcher's onTextChanged is skipped for chip deletions but still gets
            // afterTextChanged.
            if (mTextWatcher != null && !mRemoveChip) {
                mTextWatcher.onTextChanged(s, start, before, count);
            }
            mAddedChip = false;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mRemoveChip) {
                removeChip(mText);
            }
            if (mGenerateChips) {
                // mText is the text before the '|' was typed; with limit -1 a trailing empty piece
                // is kept, so "Ann|bob@x" yields "bob@x" and "Ann|" yields "", which is not added.
                String[] chips = mText.split(mseparatorRegex, -1);

                Address toAddress = new Address();
                toAddress.setAddress(chips[chips.length - 1].trim());
                toAddress.setType(Address.TO);

                if (toAddress.getAddress().length() > 0) {
                    mEmailAddresses.add(toAddress);
                }
                mAddedChip = true;
                // The rebuild runs even when nothing was added, which replaces the typed '|' with
                // the current chips.
                generateChips();
            }

            if (mTextWatcher != null) {
                mTextWatcher.afterTextChanged(s);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // For empty text mEndsWithSeparator keeps its previous value.
            if (s.length() > 0) {
                mEndsWithSeparator = s.toString().charAt(s.toString().length() - 1) == mseparatorChar;
            }

            mText = s.toString();
            if (mTextWatcher != null) {
                mTextWatcher.beforeTextChanged(s, start, count, after);
            }
        }
    };

    private void generateChips() {
        if (mEmailAddresses.size() == 0) {
            setText("");
        } else {
            String chips = "";
            for (Address address : mEmailAddresses) {
                if (address.getName() != null) {
                    // Each entry gets a trailing '|', so the text always ends with a separator.
                    chips += address.getName() + mseparator;
                } else {
                    chips += address.getAddress() + mseparator;
                }
            }

            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(chips);

            // split drops the trailing empty piece, so "Ann|bob@x|" gives two pieces that line up
            // with the two list entries.
            List<String> chipsText = Arrays.asList(chips.trim().split(mseparatorRegex));
            LayoutInflater lf = getLayoutInflater();

            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            int length = 0;
            for (int i = 0; i < chipsText.size(); i++) {
                String chipText = chipsText.get(i);
                Address address = mEmailAddresses.get(i);

                TextView chipTextView = (TextView) lf.inflate(R.layout.contact_chips_text, null);
                chipTextView.setText(chipText);
                chipTextView.measure(spec, spec);
                // Measuring with UNSPECIFIED and laying out at the measured size gives the view
                // real width and height before it is drawn off-screen.
                chipTextView.layout(0, 0, chipTextView.getMeasuredWidth(), chipTextView.getMeasuredHeight());

                if (address.getType() == Address.TO) {
                    chipTextView.setBackgroundResource(R.drawable.chip_to_background);
                } else if (address.getType() == Address.CC) {
                    chipTextView.setBackgroundResource(R.drawable.chip_cc_background);
                } else if (address.getType() == Address.BCC) {
                    chipTextView.setBackgroundResource(R.drawable.chip_bcc_background);
                }


                float dimension = getContext().getResources().getDisplayMetrics().density;

                int spacingY = (int) (5 * dimension);
                // Five density-independent pixels; at density 2.0 a 120 by 40 chip becomes a 130
                // by 50 bitmap, with the gap on the top and the right.
                int spacingX = (int) (5 * dimension);

                Bitmap chip = Bitmap.createBitmap(chipTextView.getWidth() + spacingX, chipTextView.getHeight() + spacingY, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(chip);
                // Shifting down by spacingY leaves the blank strip above the chip instead of
                // below.
                canvas.translate(0, spacingY);
                chipTextView.draw(canvas);
                BitmapDrawable bmpDrawable = new BitmapDrawable(getContext().getResources(), chip);
                bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(bmpDrawable);
                // Each span covers the chip text plus its separator, so "Ann|bob@x|" gets spans 0
                // to 4 and 4 to 10.
                int newLength = length + chipText.length() + 1;
                spanBuilder.setSpan(span, length, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                length = newLength;
            }
            setText(spanBuilder);
            // Moves the caret past all chips, into the only region onSelectionChanged allows.
            setSelection(getText().length());
        }
    }

    private String findStringToRemove(CharSequence s) {
        int cursorPosition = getSelectionStart();
        String stringToRemove;
        if (cursorPosition == 0 && s.length() == 0) {
            stringToRemove = "";
        } else {
            String subString = s.toString().substring(0, cursorPosition);
            String[] parts = subString.split(mseparatorRegex);
            stringToRemove = parts[parts.length - 1];
        }
        return stringToRemove;
    }

    private int firstIndexOfString(CharSequence string, CharSequence search) {
        int index = -1;
        String[] parts = string.toString().split(
                mseparatorRegex);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals(search)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Always drops the last address and the last piece of s, without regard to the caret position.
     */
    private String removeChip(CharSequence s) {
        int indexOfEntry = mEmailAddresses.size() - 1;
        List<String> entries = new ArrayList<>(Arrays.asList(s.toString().split(mseparatorRegex)));
        if (indexOfEntry != -1 && mEmailAddresses.size() > 0) {
            entries.remove(indexOfEntry);
            mEmailAddresses.remove(indexOfEntry);
        }

        String newContent = StringUtils.join(entries, mseparator);
        // A non-empty remainder is redrawn from mEmailAddresses; the joined string only decides
        // between a rebuild and clearing the text.
        if (newContent.length() > 0) {
            generateChips();
        } else {
            setText(newContent);
        }
        setSelection(getText().length());
        return newContent;
    }

    private LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null) {
            // lastIndexOf gives -1 when there is no separator, so every position is allowed; for
            // "Ann|bob|x" it is 7, and a tap at 2 is undone.
            int lastSelectableIndex = StringUtils.lastIndexOf(text, mseparator);
            if (selStart < lastSelectableIndex || selEnd < lastSelectableIndex) {
                // The saved selection is clamped to the current length, since deletions may have
                // shortened the text.
                if (text.length() < mLastStartSelection || text.length() < mLastEndSelection) {
                    mLastStartSelection = text.length();
                    mLastEndSelection = text.length();
                }
                // This nested call passes the check and is saved, while the early return skips the
                // superclass call for the rejected one.
                setSelection(mLastStartSelection, mLastEndSelection);
                return;
            }

            mLastStartSelection = selStart;
            mLastEndSelection = selEnd;
        }

        super.onSelectionChanged(selStart, selEnd);
    }

}
