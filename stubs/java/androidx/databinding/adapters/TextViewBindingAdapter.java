// Stand-in for the androidx data-binding adapters: the text setter the generated bindings call.
package androidx.databinding.adapters;

import android.text.Spanned;
import android.widget.TextView;

public class TextViewBindingAdapter {
    /**
     * Sets the text unless the view already shows the same characters, so that rebinding an
     * unchanged value keeps the cursor and selection of an edit field. Null counts as empty.
     */
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (text == oldText) {
            return;
        }
        boolean newEmpty = text == null || text.length() == 0;
        boolean oldEmpty = oldText == null || oldText.length() == 0;
        if (newEmpty && oldEmpty) {
            return;
        }
        // Styled text is compared with its spans; plain text by its characters alone.
        if (text instanceof Spanned ? text.equals(oldText)
                : !newEmpty && !oldEmpty && text.toString().contentEquals(oldText)) {
            return;
        }
        view.setText(text);
    }
}
