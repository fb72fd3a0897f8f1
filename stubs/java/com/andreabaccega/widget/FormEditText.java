// Stand-in for the FormEditText library's widget: an EditText that validates its own text.
package com.andreabaccega.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * The text is required (blank fails unless emptyAllowed) and must pass every validator added; the first failing
 * check's message is shown on the field with setError.
 */
public class FormEditText extends EditText {

    private final List<Validator> validators = new ArrayList<>();
    /** The layout's emptyAllowed attribute: a blank text passes every check. */
    private boolean emptyAllowed;

    public FormEditText(Context context) {
        super(context);
        init();
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        testType(attrs);
    }

    public FormEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        testType(attrs);
    }

    private void init() {
        validators.add(new Validator("This field is required") {
            @Override
            public boolean isValid(EditText et) {
                return et.getText().toString().trim().length() > 0;
            }
        });
    }

    /** The layout's testType attribute ("email" or "phone" adds that check) and emptyAllowed. */
    private void testType(AttributeSet attrs) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("emptyAllowed".equals(attrs.getAttributeName(i))) {
                emptyAllowed = attrs.getAttributeBooleanValue(i, false);
            }
            if ("testType".equals(attrs.getAttributeName(i)) && "phone".equals(attrs.getAttributeValue(i))) {
                validators.add(new Validator("Invalid phone number") {
                    @Override
                    public boolean isValid(EditText et) {
                        return android.util.Patterns.PHONE.matcher(et.getText()).matches();
                    }
                });
            }
            if ("testType".equals(attrs.getAttributeName(i)) && "email".equals(attrs.getAttributeValue(i))) {
                validators.add(new Validator("Invalid email address") {
                    @Override
                    public boolean isValid(EditText et) {
                        return android.util.Patterns.EMAIL_ADDRESS.matcher(et.getText()).matches();
                    }
                });
            }
        }
    }

    public void addValidator(Validator validator) {
        validators.add(validator);
    }

    /** Runs the validators in order; returns false and shows the error at the first that fails. */
    public boolean testValidity() {
        for (Validator validator : emptyAllowed && getText().toString().trim().isEmpty() ? new ArrayList<Validator>() : validators) {
            if (!validator.isValid(this)) {
                setError(validator.getErrorMessage());
                return false;
            }
        }
        setError(null);
        return true;
    }
}
