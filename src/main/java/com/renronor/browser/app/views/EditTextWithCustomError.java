/*
 * Wraps an EditText and an error TextView, inflated from a layout, into one RelativeLayout. The
 * field's text, hint, input type and single-line setting are copied from XML to the inner field.
 * setError toggles the label together with the field's selected state.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renronor.browser.app.R;

/**
 * EditText wrapper with its own error label
 */

public class EditTextWithCustomError extends RelativeLayout {

    private EditText    editText;
    private TextView    textViewError;

    public EditTextWithCustomError(Context context) {
        super(context);
        // Views created in code skip attribute parsing, so the layout's defaults stay.
        init();
    }

    public EditTextWithCustomError(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EditTextWithCustomError(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Inflation runs first, so editText exists before any attribute is applied to it.
        init();
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EditTextWithCustomError);
        // Only attributes present in the XML are visited; the others keep the layout's values.
        final int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            final int attr = a.getIndex(i);
            if (attr == R.styleable.EditTextWithCustomError_android_text) {
                String editTextValue = a.getString(attr);
                editText.setText(editTextValue);
            } else if (attr == R.styleable.EditTextWithCustomError_android_hint) {
                String editTextValue = a.getString(attr);
                editText.setHint(editTextValue);
            } else if (attr == R.styleable.EditTextWithCustomError_android_inputType) {
                int inputType = a.getInt(attr, 0);
                editText.setInputType(inputType);
            } else if (attr == R.styleable.EditTextWithCustomError_android_singleLine) {
                editText.setSingleLine(a.getBoolean(attr, false));
            }
        }
        // After recycle() the TypedArray goes back to the system and must not be read again.
        a.recycle();
    }

    private void init(){
        inflate(getContext(), R.layout.edittext_error, this);
        editText = (EditText) findViewById(R.id.editText1);
        textViewError = (TextView) findViewById(R.id.textView_error);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTypeFace(Typeface typeFace) {
        editText.setTypeface(typeFace);
    }

    public void setError(CharSequence errorText) {
        // Empty or null text hides the label with INVISIBLE, which keeps its layout space; the old
        // text stays in the hidden label.
        if(!TextUtils.isEmpty(errorText)){
            textViewError.setVisibility(VISIBLE);
            editText.setSelected(true);
            textViewError.setText(errorText);
        } else {
            textViewError.setVisibility(INVISIBLE);
            editText.setSelected(false);
        }
    }

}
