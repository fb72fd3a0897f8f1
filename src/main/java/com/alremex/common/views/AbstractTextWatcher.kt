/*
 * Base TextWatcher that runs each non-empty edit through StringUtilities.cleanCurrencyString and
 * then, if text remains, through the subclass's format. It detaches itself from its field around
 * both steps, so format may edit the Editable freely.
 */
package com.alremex.common.views

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.alremex.common.utils.StringUtilities

import java.lang.ref.WeakReference

abstract class AbstractTextWatcher(editText: EditText) : TextWatcher {
    /**
     * The field is held weakly so the watcher does not keep it from being garbage collected; once
     * it is gone, edits are ignored.
     */
    private val editTextWeakReference: WeakReference<EditText> = WeakReference(editText)

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(editable: Editable) {
        val editText = editTextWeakReference.get()
        if (editText == null || editable.length == 0) {
            return
        }
        // Detach while editing so the changes below don't re-trigger this watcher
        editText.removeTextChangedListener(this)
        StringUtilities.cleanCurrencyString(editable)
        if (editable.isNotEmpty()) {
            format(editable, editText)
        }
        editText.addTextChangedListener(this)
    }

    protected abstract fun format(editable: Editable, editText: EditText)
}
