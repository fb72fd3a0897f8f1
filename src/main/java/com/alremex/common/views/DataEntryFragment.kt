/*
 * A base fragment that disables long-press on every EditText in its view tree and sets a dirty
 * flag whenever any of them changes text. onPause, through doneEnteringData, clears the flag.
 * findViews walks the view tree to collect instances of a class, and getTextValue reads one
 * field's text by id.
 */
package com.alremex.common.views

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

open class DataEntryFragment : BaseFragment() {

    /**
     * Set by any text change in a watched field and reset by doneEnteringData, which onPause
     * calls.
     */
    private var dirtyText = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The scan covers whatever rootView holds at this moment; EditTexts added later get no
        // watcher.
        for (v in findViews(EditText::class.java)) {
            val textView = v as EditText

            // Turning off long-press blocks the selection and paste menu it would open.
            textView.isLongClickable = false
            textView.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    dirtyText = true
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun afterTextChanged(s: Editable) {}
            })
        }

        return null
    }




    override fun onPause() {
        super.onPause()
        doneEnteringData()
    }

    protected fun doneEnteringData() {
        dirtyText = false
    }

    private fun findViews(type: Class<*>): List<View> {
        val foundViews = ArrayList<View>()
        val root = rootView
        findViews(root, type, foundViews)
        return foundViews
    }

    /**
     * Pre-order recursion: a match is added before its children, so results follow layout order. A
     * null view fails isInstance and is not a ViewGroup, so it adds nothing.
     */
    private fun findViews(v: View?, type: Class<*>, foundViews: MutableList<View>) {
        if (type.isInstance(v)) {
            foundViews.add(v!!)
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                val childView = v.getChildAt(i)
                findViews(childView, type, foundViews)
            }
        }
    }

    protected fun getTextValue(id: Int): String? {
        val editText = rootView!!.findViewById<EditText>(id)
        // Returns null when no view has that id, but throws if rootView itself is null.
        return editText?.text?.toString()
    }

}
