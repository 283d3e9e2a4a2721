/*
 * A text preference whose list row uses its own layout and shows the current value. That value is
 * passed through the edit box's TransformationMethod, so masked input stays masked in the row too.
 * Titles set in code also become the dialog title. The caret is placed at the end when the dialog
 * opens, and confirming the dialog calls notifyChanged so the row is bound again.
 */
package com.selrevan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selrevan.home_radio.R;

public class EditBoxPreference extends EditTextPreference {

    public EditBoxPreference(Context context) {
        this(context, null);
    }

    public EditBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Keeps the dialog heading the same as the row title.
        setDialogTitle(title);
    }

    /**
     * Super is not called; the whole row comes from config_item_edittext, whose config_item_data
     * view onBindView then fills.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        return inflater.inflate(R.layout.config_item_edittext, parent, false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView tv = view.findViewById(R.id.config_item_data);
        CharSequence text = getText();
        // A null value is shown as is. Otherwise the edit box's transformation is applied, e.g. a
        // password transformation turns the stored text into dots.
        if (text != null) {
            EditText edit = getEditText();
            TransformationMethod tm = edit.getTransformationMethod();
            if (tm != null)
                text = tm.getTransformation(text, edit);
        }
        tv.setText(text);
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        super.onAddEditTextToDialogView(dialogView, editText);
        // Puts the cursor after the last character, e.g. at 5 for "hello".
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only a positive close notifies; cancelling leaves the shown value as it was.
        if (positiveResult)
            notifyChanged();
    }
}
