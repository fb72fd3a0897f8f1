// Stand-in for the FormEditText library's Validator: one check on an EditText with the error it shows.
package com.andreabaccega.formedittextvalidator;

import android.widget.EditText;

public abstract class Validator {

    protected final String errorMessage;

    public Validator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public abstract boolean isValid(EditText et);

    public String getErrorMessage() {
        return errorMessage;
    }
}
