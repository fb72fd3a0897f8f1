package com.alremex.common.views

import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.SpinnerAdapter

/**
 * Gives a spinner found as a plain View its adapter, selection listener and selected view.
 */
class SpinnerHelper(view: View) {
    private val spinner = view as Spinner

    val viewTreeObserver: ViewTreeObserver
        get() = spinner.viewTreeObserver

    val selectedView: View?
        get() = spinner.selectedView

    fun setAdapter(adapter: SpinnerAdapter) {
        spinner.adapter = adapter
    }

    fun setOnItemSelectedListener(listener: AdapterView.OnItemSelectedListener) {
        spinner.onItemSelectedListener = listener
    }
}
