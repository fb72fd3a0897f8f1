// Stand-in for the FormEditText library's widget: an EditText that validates its own text.
package com.andreabaccega.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * The text is required (blank fails) and must pass every validator added; the first failing
 * check's message is shown on the field with setError.
 */
public class FormEditText extends EditText {

    private final List<Validator> validators = new ArrayList<>();

    public FormEditText(Context context) {
        super(context);
        init();
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        validators.add(new Validator("This field is required") {
            @Override
            public boolean isValid(EditText et) {
                return et.getText().toString().trim().length() > 0;
            }
        });
    }

    public void addValidator(Validator validator) {
        validators.add(validator);
    }

    /** Runs the validators in order; returns false and shows the error at the first that fails. */
    public boolean testValidity() {
        for (Validator validator : validators) {
            if (!validator.isValid(this)) {
                setError(validator.getErrorMessage());
                return false;
            }
        }
        setError(null);
        return true;
    }
}
