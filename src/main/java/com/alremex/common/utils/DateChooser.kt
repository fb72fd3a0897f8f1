/*
 * Shows a date picker dialog on a FragmentActivity and passes a valid chosen date to a
 * DateChosenListener. showDatePicker builds the dialog, starts the picker at currentDate or today,
 * and wires the picker change listener and both buttons. Each path calls validate, which redraws
 * the text view and enables or disables the choose button. Only a date that is no later than now
 * and not before minDate reaches the listener, and only then does the dialog close.
 */
package com.alremex.common.utils

import android.app.AlertDialog
import android.graphics.Color
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alremex.propertyforcecore.R
import java.text.SimpleDateFormat
import java.util.Calendar

class DateChooser(private val activity: FragmentActivity, private val action: DateChosenListener) {
    /**
     * Both are set in showDatePicker and read by validate, so validate depends on a dialog having
     * been built.
     */
    private lateinit var dateTextView: TextView
    private lateinit var dialog: AlertDialog

    interface DateChosenListener {
        fun onDateChosen(date: Calendar)
    }

    companion object {
        private val dateViewFormatter = SimpleDateFormat("EEEE, MM/dd/yyyy", RepConstants.LOCALE)
    }

    fun showDatePicker(minDate: Calendar?, currentDate: Calendar?) {
        val inflater = activity.layoutInflater
        val builder = AlertDialog.Builder(activity)
        val inflatedView = inflater.inflate(R.layout.date_picker, null)
        builder.setView(inflatedView)
        // Captured once per dialog, so the go-to-today button resets to this moment and not to the
        // click time.
        val today = Calendar.getInstance()

        val datePicker = inflatedView.findViewById<DatePicker>(R.id.dialog_datepicker)
        dateTextView = inflatedView.findViewById(R.id.dialog_dateview)
        builder.setTitle("Choose a date")

        val dateToDisplay = when (currentDate) {
            null -> Calendar.getInstance()
            else -> currentDate
        }
        val year = dateToDisplay.get(Calendar.YEAR)
        val monthOfYear = dateToDisplay.get(Calendar.MONTH)
        val dayOfMonth = dateToDisplay.get(Calendar.DAY_OF_MONTH)
        dateTextView.text = dateViewFormatter.format(dateToDisplay.time)

        // Real handlers are attached after show() so the dialog is not dismissed on click
        builder.setNegativeButton(R.string.go_to_today) { _, _ -> }
        builder.setPositiveButton(R.string.choose) { _, _ -> }

        dialog = builder.create()
        // Runs on each picker change and revalidates at once, so the choose button follows the
        // current selection.
        datePicker.init(year, monthOfYear, dayOfMonth) { view, year, monthOfYear, dayOfMonth ->
            val chosenCal = Calendar.getInstance()
            chosenCal.set(Calendar.YEAR, year)
            chosenCal.set(Calendar.MONTH, monthOfYear)
            chosenCal.set(Calendar.DATE, dayOfMonth)

            dateTextView.text = dateViewFormatter.format(chosenCal.time)
            validate(chosenCal, minDate)
        }

        DialogUtils.setButtonTextColor(dialog)
        dialog.show()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            datePicker.clearFocus()
            // Calendar.getInstance keeps the current time of day, so validate compares against
            // that clock time and not against midnight.
            val chosenCal = Calendar.getInstance()
            chosenCal.set(Calendar.YEAR, datePicker.year)
            chosenCal.set(Calendar.MONTH, datePicker.month)
            chosenCal.set(Calendar.DATE, datePicker.dayOfMonth)

            if (validate(chosenCal, minDate)) {
                action.onDateChosen(chosenCal)
                dialog.dismiss()
            }
        }

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            dateTextView.text = dateViewFormatter.format(today.time)
            datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        }
    }

    private fun validate(chosenDate: Calendar, minDate: Calendar?): Boolean {
        dateTextView.text = dateViewFormatter.format(chosenDate.time)
        val now = Calendar.getInstance()

        // A date is invalid if it is before minDate or later than now. Because chosenDate carries
        // the clock time from when it was created, tomorrow fails, and minDate's own day can fail
        // when minDate holds a later time of day.
        if ((minDate != null && chosenDate.before(minDate)) || now.compareTo(chosenDate) < 0) {
            dateTextView.setTextColor(Color.RED)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!.isEnabled = false
            return false
        } else {
            dateTextView.setTextColor(Color.WHITE)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!.isEnabled = true
            return true
        }
    }
}
