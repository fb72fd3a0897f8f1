/*
 * Base for a two-page net sheet input form that collects property and sale details into a Netsheet
 * model before subclasses run the estimate. onCreateView loads states asynchronously. Choosing a
 * state fetches that state's counties and picks a saved default county. Choosing a county queries
 * whether the escrow services and escrow office sections apply. The next button validates page
 * one, copies every input into netsheet by walking the view tree, checks the purchase price limit
 * and then shows page two, where the main button calls the subclass's calculate. Fees are edited
 * in FeesDialog, and its result returns through onActivityResult.
 */
package com.alremex.common.views

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.alremex.common.activities.MainActivity
import com.alremex.common.models.CalculatorsCommon
import com.alremex.common.models.County
import com.alremex.common.models.NetSheetResponse
import com.alremex.common.models.Netsheet
import com.alremex.common.models.State
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.propertyforcecore.R

import java.math.BigDecimal
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.parceler.Parcels

abstract class AbstractNetSheetFragment: BaseFragment(), View.OnClickListener {
    /**
     * Model that inputs are copied into; listeners dereference it with !!, so a subclass must
     * assign it before the user interacts with the form.
     */
    internal var netsheet: Netsheet? = null
    /**
     * Null while the "Select" entry is chosen.
     */
    internal var selectedState: State? = null
    internal var report: NetSheetResponse? = null
    /**
     * Counties of the selected state; county spinner position p maps to countyList[p - 1] because
     * position 0 is the "Select" entry.
     */
    internal var countyList: List<County>? = null
    internal var countySpinner: Spinner? = null
    /**
     * Spinner position of the chosen county, so 0 means "Select".
     */
    internal var countyPosition: Int = 0
    private var selectedCounty: County? = null
    protected var states: List<State>? = null
    /**
     * Kept so the previous listener can be removed when counties are reloaded, rather than
     * stacking another listener on the same escrow county spinner.
     */
    private var escrowCountyLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Maps state spinner positions to entries of states, allowing for the "Select" header that
     * setUpStates adds only when there is more than one state.
     */
    inner class StateListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            if (view is TextView) {
                view.setTextColor(Color.BLACK)
            }
            select(position)
        }

        /**
         * Example with states [A, B, C]: the spinner shows ["Select", A, B, C], so position 2
         * gives index 1, which is B. With one state there is no header, and position 0 gives index
         * 0. Position 0 with several states clears the state and county and disables the county
         * spinner.
         */
        internal fun select(position: Int) {
            val saved_states = states!!
            val singleEntry = saved_states.size == 1
            if (position > 0 || singleEntry) {
                val state_index = if (singleEntry) 0 else position - 1
                selectedState = saved_states[state_index]
                // Saved name is read back by setUpStates to preselect this state on the next load.
                Settings(this@AbstractNetSheetFragment.activity!!).setDefaultState(selectedState!!.name!!)
                // Starts the asynchronous county fetch for the newly chosen state.
                setCountySpinner()
                this@AbstractNetSheetFragment.countySpinner!!.isEnabled = true
                rootView!!.findViewById<View>(R.id.homeowner_exemption).visibility = if (selectedState!!.homeownerExemption()) View.VISIBLE else View.GONE

                val propertyTaxLabel = rootView!!.findViewById<TextView>(R.id.property_tax_label)
                // California shows a semi-annual property tax label; every other state shows an
                // annual one.
                if (selectedState!!.name == "California") {
                    propertyTaxLabel.setText(R.string.semi_annual_property_tax)
                } else {
                    propertyTaxLabel.setText(R.string.annual_property_tax)
                }
            } else {
                selectedState = null
                selectedCounty = null
                this@AbstractNetSheetFragment.countySpinner!!.setSelection(0)
                this@AbstractNetSheetFragment.countySpinner!!.isEnabled = false
            }
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {

        }
    }

    /**
     * Relies on super.onCreateView to inflate rootView, since every lookup after it dereferences
     * rootView with !!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val activity = getActivity() as MainActivity
        // The progress indicator is hidden in the success callback of the state fetch.
        activity.showProgress()

        val stateSpinner = rootView!!.findViewById<Spinner>(R.id.state_spinner)

        countySpinner = rootView!!.findViewById<Spinner>(R.id.county_spinner)
        // Stays disabled until StateListener.select picks a state.
        countySpinner!!.isEnabled = false
        countySpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (view is TextView) {
                    view.setTextColor(Color.BLACK)
                }
                selectCounty(position)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }

        State.getStates( activity, {
            setUpStates(it, stateSpinner)
            activity.hideProgress()
        }
        ,{
            logger!!.severe("Error getting states", it)
            DialogUtils.getInstance().reportSystemError(activity)
        }
        )

        val type_spinner = rootView!!.findViewById<Spinner>(R.id.sale_type)
        setUpSpinner(type_spinner, R.array.sale_types_net_sheets)
        type_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                // The spinner was filled from the same array resource, so spinner index i is also
                // the array index.
                val salesTypes = getResources().getStringArray(R.array.sale_types_net_sheets)
                this@AbstractNetSheetFragment.netsheet!!.saleType!!.setValue(salesTypes[i])
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }
        // Runs on every layout pass so the shown sale type stays black; it assumes the selected
        // view is a TextView.
        type_spinner.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                (type_spinner.selectedView as TextView).setTextColor(Color.BLACK)
            }
        })

        setCurrencyFields(R.id.propertyTaxAmt, R.id.firstMortgageInterestRate, R.id.secondMortgageInterestRate, R.id.real_estate_commission)

        rootView!!.findViewById<View>(R.id.nextPageBtn).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.mainBtn).setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.fees_btn).setOnClickListener(this)
        // The closing date defaults to the application date plus the number of days in the integer
        // resource, and the picker will not allow past dates.
        setUpDateField( R.id.closing_date, resources.getInteger(R.integer.closing_date_default), false )

        setPercentAmountField(R.id.propertyTaxAmt)

        // On page two, back returns to page one and reports the event handled by returning true;
        // on page one it returns false so the activity handles back itself.
        activity.setBackListener {
            if (currentPage > 1) {
                changePage(false)
                true
            } else {
                false
            }
        }

        setOnLongClick()

        return rootView
    }

    /**
     * Builds spinner labels whose indices match the offset used by StateListener.select.
     */
    private fun setUpStates (states: List<State>, stateSpinner: Spinner) {
        this.states = states
        val activity = activity
        if (activity != null) {
            val stateNames = ArrayList<String>()
            // "Select" is added only for several states, so a single state is always selected and
            // validateCommon skips the state spinner.
            if (states.size > 1) {
                stateNames.add(activity.getString(R.string.select))
            }
            for (state in states) {
                stateNames.add(state.name!!)
            }
            setUpSpinner(stateSpinner, stateNames)
            val stateListener = StateListener()
            stateSpinner.onItemSelectedListener = stateListener
            //If 1 state returned load 1st state
            if (states.size == 1) {
                // Calls select directly so counties load for the only state without waiting for a
                // selection event.
                stateListener.select(0)
            }
            //pre select default state if configured.
            val defaultStateIndex = stateNames.indexOf(Settings(activity).defaultStateName)
            if (defaultStateIndex > -1) {
                stateSpinner.setSelection(defaultStateIndex)
            }
        }
    }

    internal val currentPage: Int
        get() = if (rootView!!.findViewById<View>(R.id.page_1).visibility == View.VISIBLE) {
            1
        } else {
            2
        }

    /**
     * Position 0 clears the county. Any other position picks countyList[position - 1], saves it as
     * the default county, and starts two independent asynchronous checks that toggle the escrow
     * sections.
     */
    internal fun selectCounty(position: Int) {
        val activity = getActivity() as MainActivity
        if (position > 0) {
            countyPosition = position
            selectedCounty = countyList!![position - 1]
            Settings(activity).setDefaultCounty(selectedCounty!!.name!!)
            logger!!.info("Selected county " + selectedCounty!!.name + " in " + selectedState!!.name)
            selectedCounty!!.isEscrowServicesAvailable({
                // A true result makes the escrow services section visible; false hides it.
                val shouldDismiss = it
                logger!!.info("County should " + (if (shouldDismiss) "" else "not") + " show escrow services section")
                val escrowService = rootView!!.findViewById<View>(R.id.escrow_services_layout)
                escrowService.visibility = if (shouldDismiss) View.VISIBLE else View.GONE
            },{
                logger!!.severe("Error checking county data", it)
                DialogUtils.getInstance().reportSystemError(activity)
            })

            selectedCounty!!.isEscrowOfficeAvailable({
                // A true result makes the escrow office section visible; false hides it.
                val shouldDismiss = it
                logger!!.info("County should " + (if (shouldDismiss) "" else "not") + " show escrow office section")
                val escrowOffice = rootView!!.findViewById<View>(R.id.escrow_office_layout)
                escrowOffice.visibility = if (shouldDismiss) View.VISIBLE else View.GONE
            },{
                logger!!.severe("Error checking county data", it)
                DialogUtils.getInstance().reportSystemError(activity)
            })
        } else {
            selectedCounty = null
        }
    }

    /**
     * When next is true, page one and its next button are hidden while page two and the main
     * button are shown; false reverses this.
     */
    internal open fun changePage(next: Boolean) {
        val firstPageVisibility = if (next) View.GONE else View.VISIBLE
        rootView!!.findViewById<View>(R.id.page_1).visibility = firstPageVisibility
        rootView!!.findViewById<View>(R.id.nextPageBtn).visibility = firstPageVisibility
        val secondPageVisibility = if (next) View.VISIBLE else View.GONE
        rootView!!.findViewById<View>(R.id.page_2).visibility = secondPageVisibility
        rootView!!.findViewById<View>(R.id.mainBtn).visibility = secondPageVisibility
    }

    /**
     * A null daysToAdd leaves the field empty. Otherwise the application date plus daysToAdd is
     * printed in Joda's short date style with no time part.
     */
    private fun setUpDateField(@IdRes id: Int, daysToAdd: Int?, allowPast: Boolean) {
        val dateField = rootView!!.findViewById<EditText>(id)
        val format = DateTimeFormat.forStyle("S-")
        if (daysToAdd != null) {
            var applicationDate = AppUtils.getInstance(activity!!).applicationDate!!
            applicationDate = applicationDate.plusDays(daysToAdd)
            dateField.setText(format.print(applicationDate))
        }
        // The field is not focusable, so a tap opens the date picker instead of the keyboard.
        dateField.isFocusable = false
        val formatter = DateFormat.getDateInstance(DateFormat.SHORT)
        // One picker instance is reused for this field, and its arguments are replaced on each
        // click.
        val fragment = DatePickerFragment()
        dateField.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var dateString: String? = null
                if (dateField.text.isNotEmpty()) {
                    dateString = dateField.text.toString()
                } else {
                    if (dateField.hint != null) {
                        dateString = dateField.hint.toString()
                    }
                }
                // The picker starts from the typed text, or from the hint when the text is empty,
                // or from the current date when neither exists.
                var date: DateTime = if (dateString == null) DateTime() else format.parseDateTime(dateString!!)
                val cal = date.toCalendar(Locale.US)
                val args = Bundle()
                args.putSerializable("date", cal)
                if (!allowPast) {
                    // The current moment becomes the picker's minimum date.
                    args.putSerializable("minimum", Calendar.getInstance())
                }
                fragment.arguments = args
                fragment.show(fragmentManager!!, "datePicker")
            }
        })
        fragment.setCallback {
            dateField.setText(formatter.format(it.time))
        }

    }

    /**
     * Shows a DatePickerDialog from the "date" Calendar in its arguments, with an optional
     * "minimum" Calendar, and passes the chosen day to the callback set by setUpDateField.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
        private var callback: ((Calendar) -> Unit)? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val arguments = arguments
            // Without arguments, the dialog opens on today's date.
            val c = if (arguments == null) {
                Calendar.getInstance()
            } else {
                arguments.getSerializable("date") as Calendar
            }
            val year = c.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so the
            // value passes through unchanged.
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)
            val dialog = DatePickerDialog(activity!!, this, year, month, day)

            if (arguments != null) {
                // the minimum date is only present when past dates are not allowed
                val min = arguments.getSerializable("minimum") as Calendar?
                if (min != null) {
                    dialog.datePicker.minDate = min.timeInMillis
                }
            }

            DialogUtils.setButtonTextColor(dialog)

            return dialog
        }

        fun setCallback (cb: ((Calendar)->Unit)) {
            this.callback = cb
        }

        /**
         * Builds a Calendar from the current time with only the year, month and day replaced, so
         * the time of day is the moment of selection. Nothing happens when no callback is set.
         */
        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            // Do something with the date chosen by the user
            if (callback != null) {
                val proxy = Calendar.getInstance()
                proxy.set(Calendar.YEAR, year)
                proxy.set(Calendar.MONTH, monthOfYear)
                proxy.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                callback!!(proxy)
            }
        }


    }

    /**
     * Copies the selected state and county into netsheet, then fills every other field from the
     * view tree.
     */
    internal fun setInputValues() {
        netsheet!!.state = selectedState
        netsheet!!.county = selectedCounty
        setInputs(netsheet!!, rootView as ViewGroup)
        logger!!.info("Property tax: " + netsheet!!.propertyTax!!.numericValue)
    }

    /**
     * Only a button being checked has an effect. "Old Republic Title" is stored as a fixed name
     * and hides the company name field, while "Other" shows the field so a name can be entered.
     */
    internal open fun onRadioButtonClicked(view: View) {
        val set = (view as RadioButton).isChecked
        val escrowCompanyNameField = rootView!!.findViewById<View>(R.id.escrow_company_layout)
        when (view.id) {
            R.id.escrow_ort -> if (set) {
                netsheet!!.escrowCompany!!.setValue("Old Republic Title")
                escrowCompanyNameField.visibility = View.GONE
            }
            R.id.escrow_other -> if (set) {
                netsheet!!.escrowCompany!!.setValue("Other")
                escrowCompanyNameField.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Walks the view tree depth first and maps each view id to a netsheet field through
     * getFieldForInput. A spinner gives its selected item as text, an EditText gives its trimmed
     * text and a CheckBox gives its checked state.
     */
    private fun setInputs(netsheet: CalculatorsCommon, viewGroup: ViewGroup) {
        val resources = viewGroup.resources
        val count = viewGroup.childCount
        var i = 0
        while (i < count) {
            val view = viewGroup.getChildAt(i)
            val id = view.id
            val field = netsheet.getFieldForInput(id)
            // Spinner is itself a ViewGroup, so it must be tested before the ViewGroup branch, or
            // its children would be visited instead of its selection being read.
            if (view is Spinner) {
                logger!!.info("Setting value from spinner")
                if (field == null) {
                    Log.w("Netsheets", "No netsheet field defined for input id " + resources.getResourceEntryName(id))
                } else {
                    val value = view.selectedItem.toString()
                    logger!!.info("Spinner value = $value")
                    field.setValue(value)
                    logger!!.info("Set input field $field")
                }
            } else if (view is ViewGroup) {
                // recurse into nested layouts
                setInputs(netsheet, view)
            } else if (id > 0) {
                if (field == null) {
                    Log.w("Netsheets", "No netsheet field defined for input id " + resources.getResourceEntryName(id))
                } else if (view is EditText) {
                    // trim leading and trailing whitespace
                    var value = view.text.toString()
                    // Characters at or below ' ' count as whitespace, which includes control
                    // characters. For "  ab ", first advances to 2, then last drops from 4 to 3,
                    // and the result is "ab". Input that is all blank ends with first = last + 1,
                    // which gives an empty string, as does empty input.
                    var first = 0
                    var last = value.length - 1
                    var interior = false
                    while (first <= last) {
                        val compare = if (interior) last else first
                        val match = value[compare] <= ' '
                        if (!interior) {
                            if (!match) {
                                interior = true
                            } else {
                                first++
                            }
                        } else {
                            if (!match) {
                                break
                            }
                            last--
                        }
                    }
                    value = value.subSequence(first, last + 1).toString()
                    field.setValue(value)
                } else if (view is CheckBox) {
                    field.setValue(view.isChecked)
                }
            }
            if (field != null) {
                logger!!.debug("Set field $field")
            }
            i++
        }
    }

    /**
     * Builds its own TextView so that phone numbers in the message become tappable links. Linkify
     * marks the links, and LinkMovementMethod is needed for taps on them to respond.
     */
    internal fun openPriceLimitExceededDialog() {
        hideProgress()
        val context = this.activity
        val tv = TextView(context)
        val paddingHorizontal = resources.getDimension(R.dimen.dialog_textview_padding).toInt()
        val paddingTop = resources.getDimension(R.dimen.dialog_textview_padding_top).toInt()
        val paddingBottom = resources.getDimension(R.dimen.dialog_textview_padding).toInt()
        tv.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom)
        tv.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        tv.setTextColor( ContextCompat.getColor(context!!, android.R.color.black) )

        // The message includes the price limit formatted as currency.
        val formatted = StringUtilities.formatCurrency(RepConstants.PRICE_LIMIT)
        val messageString = getString(R.string.error_price_limit, formatted)
        val spannedMessage = SpannableString(messageString)
        Linkify.addLinks(spannedMessage, Linkify.PHONE_NUMBERS)
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.text = spannedMessage

        val dialog = AlertDialog.Builder(context)
                .setView(tv)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .create()

        DialogUtils.setButtonTextColor(dialog)
        dialog.show()
    }

    /**
     * Supplies the arguments that EstimateResultFragment is given in showResults.
     */
    protected abstract fun getEstimateBundle(): Bundle

    /**
     * Replaces this fragment with the results screen through MainActivity.
     */
    protected open fun showResults() {
        val bundle = getEstimateBundle()
        val frag = EstimateResultFragment()
        frag.arguments = bundle
        val main_activity = activity as MainActivity
        main_activity.replaceFragment(frag)
    }

    protected abstract fun validate(): Boolean
    protected abstract fun validateEscrow(): Boolean
    protected abstract fun calculate()

    /**
     * A failed validate hides progress and stays on page one. Otherwise, inputs are copied and a
     * purchase price strictly above PRICE_LIMIT opens the limit dialog; a price equal to the limit
     * still moves to page two.
     */
    private fun next() {
        if (!validate()) {
            hideProgress()
            return
        }
        setInputValues()
        logger!!.info("Set up net sheet: " + netsheet!!.toString(false, activity))
        if (netsheet!!.purchasePrice!!.numericValue.compareTo(RepConstants.PRICE_LIMIT) > 0) {
            hideProgress()
            openPriceLimitExceededDialog()
        } else {
            changePage(true)
        }
    }

    /**
     * City, zip and purchase price are always checked. The state spinner is checked only when it
     * has a "Select" header, and the county spinner only when counties have loaded. Boolean and
     * does not short-circuit, so every check runs and can flag its own field even after an earlier
     * one fails.
     */
    internal fun validateCommon(): Boolean {
        var valid = validateFields(*intArrayOf(R.id.city, R.id.zip, R.id.purchase_price))
        if (states!!.size > 1) {
            valid = valid and validateFields(*intArrayOf(R.id.state_spinner))
        }
        if (countyList != null && countyList!!.isNotEmpty()) {
            valid = valid and validateFields(*intArrayOf(R.id.county_spinner))
        }
        return valid and validateEscrow()
    }

    /**
     * The fees, next and main buttons are dispatched here; any other clicked view that is a
     * RadioButton goes to onRadioButtonClicked.
     */
    override fun onClick(v: View) {
        var handled = true
        val id = v.id
        if (id == R.id.fees_btn) {
            openFeeDialog()
        } else if (id == R.id.nextPageBtn) {
            next()
        } else if (id == R.id.mainBtn) {
            calculate()
        } else {
            handled = false
        }
        if (!handled && v is RadioButton) {
            onRadioButtonClicked(v)
        }
    }

    /**
     * Starts the county list with "Select" and fetches the counties of selectedState
     * asynchronously; nothing is fetched while no state is selected.
     */
    internal open fun setCountySpinner() {
        val counties = ArrayList<String>()
        counties.add(resources.getString(R.string.select))
        val activity = getActivity() as MainActivity?

        fun setUpEscrowCounty (counties: ArrayList<String>) {
            val spinner = rootView!!.findViewById<Spinner>(R.id.escrow_county_spinner)
            setUpSpinner(spinner, counties)
            escrowCountyLayoutListener?.let { spinner.viewTreeObserver.removeOnGlobalLayoutListener(it) }
            val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    (spinner.selectedView as TextView).setTextColor(Color.BLACK)
                }
            }
            escrowCountyLayoutListener = layoutListener
            spinner.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (position == 0) {
                        netsheet!!.escrowCounty = null
                    } else {
                        netsheet!!.escrowCounty = countyList!![position - 1]
                    }
                }

            override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        // Picks the initial county. With exactly one county, index 0 is chosen whatever the saved
        // default is; otherwise the first county whose name equals the saved default is chosen.
        // Example: with [X, Y, Z] and default Y, the index is 1 and the spinner position is 2.
        fun setUpCounties (result: List<County>) {
            countyList = result
            var foundCountyIndex = if (countyList!!.size == 1) 0 else -1
            val defaultCounty = Settings(activity!!).defaultCountyName
            for (i in countyList!!.indices) {
                val countyName = countyList!![i].name
                if (foundCountyIndex == -1) {
                    if (countyName == defaultCounty) {
                        foundCountyIndex = i
                    }
                }
                counties.add(countyName!!)
            }
            setUpSpinner(countySpinner!!, counties)
            // This must run before setSelection. selectCounty stores the spinner position (index +
            // 1) in countyPosition. If there is no match, countyPosition is reset to the "Select"
            // entry.
            if (foundCountyIndex > -1) {
                selectCounty(foundCountyIndex + 1)
            } else {
                countyPosition = 0
            }
            countySpinner!!.setSelection(countyPosition)
            setUpEscrowCounty(counties)
            // Hides the progress indicator shown before getCounties was called.
            activity.hideProgress()
        }

        if (selectedState != null) {
            showProgress()
            selectedState!!.getCounties(activity!!,{ setUpCounties(it) },{
                DialogUtils.getInstance().reportSystemError(activity)
                logger!!.severe("Error getting counties")
            })
        }
    }

    /**
     * Existing expenses go to the dialog wrapped by Parceler under "fees", and only when there are
     * some. Setting this fragment as the target sends the dialog's result to onActivityResult with
     * REQUEST_CODE.
     */
    private fun openFeeDialog() {
        val feeDialog = FeesDialog()
        val bundle = Bundle()
        if (netsheet!!.additionalExpenses.size > 0) {
            val parcel = Parcels.wrap(netsheet!!.additionalExpenses)
            bundle.putParcelable("fees", parcel)
        }
        feeDialog.setTargetFragment(this, FeesDialog.REQUEST_CODE)
        feeDialog.arguments = bundle
        feeDialog.show(fragmentManager!!, "fees")
    }

    /**
     * Stores the fees and shows their BigDecimal sum, but only when the layout has a fee_total
     * view. Example: 100.00 and 25.50 give 125.50, formatted as currency.
     */
    private fun saveFees(fees: List<CalculatorsCommon.Expense>) {
        val total = rootView!!.findViewById<TextView>(R.id.fee_total)
        if (total != null) {
            netsheet!!.additionalExpenses = fees
            var bigDecimalTotal = BigDecimal.ZERO
            for (fee in fees) {
                bigDecimalTotal = bigDecimalTotal.add(fee.value)
            }
            total.text = StringUtilities.formatCurrency(bigDecimalTotal)
        }
    }


    /**
     * Only the FeesDialog request code is handled, and it expects an intent whose extras hold a
     * Parceler-wrapped list under "fees".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FeesDialog.REQUEST_CODE) {
            val parcel = data!!.extras!!.getParcelable<Parcelable>("fees")
            saveFees(Parcels.unwrap(parcel))
        }
    }


}
