/*
 * Edits a phone value as three fields (an optional country prefix, the masked number and an
 * optional extension) and stores them as one space-joined string. On inflation the stored string
 * is split back apart. The mask's regular expression finds the number, the text before it becomes
 * the country, and the text after it becomes the extension. The mask watcher, when present,
 * formats the number field and reports its mask and hint through updateHintMask, which paints them
 * into a separate overlay view. Pressing done on the extension keyboard saves directly.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor layout to support phone values
 *
 */
public class PhoneEditor extends MaskedEditor
{
    private TextView _editDescription;
    private EditText _editCountry;
    private EditText _editPhone;
    private EditText _editExtension;
    private TextView _editPhoneMask;

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.editor_phone;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated)
    {
        // Views are bound before the superclass step, so they are already set while it runs; the
        // mask watcher is only read after that step.
        _editCountry = findViewById(R.id.edit_country);
        _editPhone = findViewById(R.id.edit_phone);
        _editExtension = findViewById(R.id.edit_extension);
        _editPhoneMask = findViewById(R.id.edit_phone_mask);
        _editDescription = findViewById(R.id.element_description);

        super.onLayoutInflated(stub, inflated);

        if (_maskFormattingTextWatcher != null)
            _editPhone.addTextChangedListener(_maskFormattingTextWatcher);

        if (_dataObject != null)
        {
            String data = _dataObject.toString();
            if(_maskFormattingTextWatcher != null) {
                // Only the first match of the mask pattern counts as the number; with no watcher,
                // or when nothing matches, all three fields stay empty.
                Pattern pattern = Pattern.compile(_maskFormattingTextWatcher.getMaskRegexp());
                Matcher matcher = pattern.matcher(data);
                if(matcher.find()){
                    String phoneNumber = matcher.group(0);
                    _editPhone.setText(phoneNumber);
                    // Splitting on the quoted number leaves the prefix and suffix, e.g. "+1
                    // 555-1234 ext. 42" split on "555-1234" gives "+1 " and " ext. 42". Quoting
                    // stops characters such as '+' or '(' in the number from acting as regex
                    // syntax.
                    String[] splitNumber = data.split(Pattern.quote(phoneNumber));

                    for(int c = 0; c < splitNumber.length; c++) {
                        // A piece found at index 0 is the prefix; a stored value with no country
                        // yields an empty first piece, which also sits at index 0 and is skipped.
                        if(data.indexOf(splitNumber[c]) == 0) {
                            if(!splitNumber[c].isEmpty()) {
                                String country = splitNumber[c].substring(0,splitNumber[c].length() - 1); // minus one because of trailing ' '
                                _editCountry.setText(country);
                            }
                        }
                        else {
                            // From the example, " ext. 42" becomes "42"; this relies on the exact
                            // " ext. " separator that saveToDataObject writes.
                            if(!splitNumber[c].isEmpty()) {
                                String extension = splitNumber[c].substring(6, splitNumber[c].length()); // 6 because of leading ' ext. '
                                _editExtension.setText(extension);
                            }
                        }
                    }
                }
            }
        }

        // Done on the extension keyboard, the last field, calls onSaveClick; other actions return
        // false so default handling still applies.
        _editExtension.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    onSaveClick(v);
                    return true;
                }
                return false;
            }
        });

        if (elementDescription != null)
            _editDescription.setText(elementDescription);
    }

    @Override
    protected void saveToDataObject()
    {
        // Empty country and extension are left out, so a lone number is stored unchanged. For
        // example "+1", "555-1234" and "42" join to "+1 555-1234 ext. 42", the exact layout
        // onLayoutInflated parses back.
        String country = _editCountry.getText().toString();
        String extension = _editExtension.getText().toString();
        List<String> parts = new ArrayList<>();
        if(country.length() > 0) {
            parts.add(country);
        }
        parts.add(_editPhone.getText().toString());
        if(extension.length()> 0) {
            parts.add("ext. " + extension);
        }
        _dataObject = StringUtils.join(parts.toArray(new String[parts.size()]),' ');
    }

    @Override
    protected String getValidationErrorMessage()
    {
        return getResources().getString(R.string.msg_invalid_phone);
    }

    @Override
    public void updateHintMask(MaskFormattingTextWatcher watcher, String mask, String hint) {
        // The mask text is drawn transparent so it keeps its width without showing, and the hint
        // is appended after it in the mask hint colour, so the visible hint starts where the mask
        // text ends.
        Spannable textSpannable = new SpannableString(mask);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.TRANSPARENT);
        textSpannable.setSpan(colorSpan, 0, textSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        _editPhoneMask.setText(textSpannable);

        textSpannable = new SpannableString(hint);
        int color = getResources().getColor(R.color.widget_mask_hint);
        colorSpan = new ForegroundColorSpan(color);
        textSpannable.setSpan(colorSpan, 0, textSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        _editPhoneMask.append(textSpannable);
    }

    @Override
    public EditText getTextWatcherEditText(MaskFormattingTextWatcher watcher) {
        // The mask watcher works on the number field only; country and extension are not masked.
        return _editPhone;
    }
}
