/*
 * Binds a farm filter form to local storage and turns the stored choices into a JSON filter
 * object. restoreState pushes stored entries into the views and the in-memory fields. saveState
 * reads the views and fields back into storage. The filter getter builds the request JSON from
 * storage plus selectedUseCodes. The storage field is set only by restoreState, so restoreState
 * must run before saveState or clearViews reach the living-area fields. setUpSpinners fills the
 * spinners and records their default positions, which clearViews and the range listeners later
 * rely on.
 */
package com.alremex.common.views

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.alremex.common.Resource
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DateChooser
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.LocalStorage
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Locale

/**
 * rootView must hold the filter form. bedroomsMin, bedroomsMax, saleType, the sale-date fields,
 * sale_type_row and the two expand buttons are looked up without a null check.
 */
class FarmFilters(private val rootView: View, private val context: FragmentActivity) {
    private val logger: RemoteLogger = RemoteLogger.getLogger(context)
    /**
     * Assigned only in restoreState. set() and restoreText dereference it with !!, so reaching
     * them before restoreState throws NullPointerException.
     */
    private var storage: LocalStorage? = null
    /**
     * saveState and the filter getter read this list of picked use-code entries. restoreState
     * refills it by splitting the stored pipe-separated value.
     */
    val selectedUseCodes: MutableList<String> = ArrayList()
    /**
     * Refilled by restoreState from storage. saveState takes sale types from the saleType text,
     * not from this list.
     */
    val selectedSaleTypes: MutableList<String> = ArrayList()
    /**
     * Maps a spinner view id to the position that clearChildViews and the range listeners reset it
     * to. Filled only in setUpSpinners.
     */
    private val spinnerDefaults: MutableMap<Int, Int> = HashMap()
    /**
     * Null means no bound and is stored as null. checkDates clears this and toDate together when
     * the range is invalid.
     */
    var fromDate: Calendar? = null
    var toDate: Calendar? = null

    /**
     * Rebuilt from local storage on every read. A missing date, use-code or sale-type entry
     * becomes an empty string rather than being left out, while Pool is left out when empty.
     */
    val filter: JsonObject get() {
        val settings = JsonObject()
        val localStorage = AppUtils.getInstance(context).localStorage
        var date = localStorage.getDate(KEY_SALE_DATE_FROM)
        if (date != null) {
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = date
            settings.addProperty("StartDate", DATE_FORMAT.format(calendar.time))
        } else {
            settings.addProperty("StartDate", "")
        }
        date = localStorage.getDate(KEY_SALE_DATE_TO)
        if (date != null) {
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = date
            settings.addProperty("EndDate", DATE_FORMAT.format(calendar.time))
        } else {
            settings.addProperty("EndDate", "")
        }
        // The stored use-code string only decides whether UseCodes is a list or an empty string.
        // The list itself comes from selectedUseCodes, so something must have filled that list
        // first.
        val ucs = localStorage.getItem(KEY_USE_CODE)
        if (ucs != null) {
            if (Settings(context).isBlackKnight(context)) {
                // Here selectedUseCodes is matched against the description array and the matching
                // codes come back joined by pipes, which getJsonArray splits and uppercases.
                var o = getListItems(R.array.land_use_codes_bk, R.array.land_use_descriptions_bk, selectedUseCodes)
                settings.add("UseCodes", getJsonArray(o))
            } else {
                // Example: selectedUseCodes ["a1", "b2"] joins to "a1|b2" and is sent as ["A1",
                // "B2"].
                settings.add("UseCodes", getJsonArray(StringUtilities.join(selectedUseCodes, "|")))
            }
        } else {
            settings.addProperty("UseCodes", "")
        }
        val saleTypes = localStorage.getItem(KEY_SALE_TYPE)
        if (saleTypes != null) {
            // saveState has already turned the commas of the sale-type text into pipes, so this
            // splits cleanly.
            settings.add("SaleTypes", getJsonArray(saleTypes))
        } else {
            settings.addProperty("SaleTypes", "")
        }
        // These go out as strings, empty when absent. An "Any" spinner choice was stored as empty
        // by saveState.
        val bedsFrom = localStorage.getItemOrEmpty(KEY_BEDS_FROM)
        settings.addProperty("MinBedrooms", bedsFrom)
        val bedsTo = localStorage.getItemOrEmpty(KEY_BEDS_TO)
        settings.addProperty("MaxBedrooms", bedsTo)
        val bathsFrom = localStorage.getItemOrEmpty(KEY_BATHS_FROM)
        settings.addProperty("MinBathrooms", bathsFrom)
        val bathsTo = localStorage.getItemOrEmpty(KEY_BATHS_TO)
        settings.addProperty("MaxBathrooms", bathsTo)
        val livingAreaFrom = localStorage.getItemOrEmpty(KEY_LIVING_AREA_FROM)
        settings.addProperty("MinLivingArea", livingAreaFrom)
        val livingAreaTo = localStorage.getItemOrEmpty(KEY_LIVING_AREA_TO)
        settings.addProperty("MaxLivingArea", livingAreaTo)
        val ownerOccupied = localStorage.getItemOrEmpty(KEY_OWNER_OCCUPIED)
        settings.addProperty("OwnerOccupied", ownerOccupied)
        val homeownerExemption = localStorage.getItemOrEmpty(KEY_HOMEOWNER_EXEMPTION)
        settings.addProperty("HomeownerExemption", homeownerExemption)
        val yearBuiltFrom = localStorage.getItemOrEmpty(KEY_YEAR_BUILT_FROM)
        settings.addProperty("MinYearBuilt", yearBuiltFrom)
        val yearBuiltTo = localStorage.getItemOrEmpty(KEY_YEAR_BUILT_TO)
        settings.addProperty("MaxYearBuilt", yearBuiltTo)
        val landAreaFrom = localStorage.getItemOrEmpty(KEY_LIVING_AREA_FROM)
        settings.addProperty("MinLivingArea", landAreaFrom)
        val landAreaTo = localStorage.getItemOrEmpty(KEY_LIVING_AREA_TO)
        settings.addProperty("MaxLivingArea", landAreaTo)
        var pool = localStorage.getItemOrEmpty(KEY_POOL)
        // Pool is stored as its display name. The loop swaps it for the value at the same index in
        // pool_type_values, and a name with no match is sent unchanged.
        if (pool != null && pool.isNotEmpty()) {
            val resources = context.resources
            val poolTypes = resources.getStringArray(R.array.pool_types)
            val poolTypeValues = resources.getStringArray(R.array.pool_type_values)
            for (i in poolTypes.indices) {
                if (poolTypes[i] == pool) {
                    pool = poolTypeValues[i]
                    break
                }
            }
            settings.addProperty("Pool", pool)
        }
        return settings
    }

    /**
     * Splits on a literal pipe, drops only trailing empty pieces and uppercases each piece in the
     * default locale. "r1||c2|" gives ["R1", "", "C2"], and null or empty input gives an empty
     * array.
     */
    private fun getJsonArray(formatted: String?): JsonArray {
        val ucsArray = JsonArray()
        if (formatted != null && formatted.isNotEmpty()) {
            val parts = formatted.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (s in parts) {
                ucsArray.add(s.uppercase(Locale.getDefault()))
            }
        }
        return ucsArray
    }

    /**
     * Writes each filter view and field to local storage under the companion keys. bedroomsMin,
     * bedroomsMax and saleType must exist, while the bathroom, living-area and owner-occupied
     * views are optional. The living-area step goes through set(), which needs storage already
     * assigned by restoreState.
     */
    fun saveState() {
        val localStorage = AppUtils.getInstance(context).localStorage
        localStorage.setDate(KEY_SALE_DATE_FROM, if (fromDate != null) fromDate!!.time else null)
        localStorage.setDate(KEY_SALE_DATE_TO, if (toDate != null) toDate!!.time else null)
        // In data-trace mode the entries are read as descriptions and stored as their codes.
        // Otherwise they are joined by pipes unchanged, so ["a1", "b2"] becomes "a1|b2".
        val formatted = if (Settings(context).isDataTrace(context)) {
            getListItems(R.array.land_use_codes_bk, R.array.land_use_descriptions_bk, selectedUseCodes)
        } else {
            val sb = StringBuilder()
            for (code in selectedUseCodes) {
                if (sb.isNotEmpty()) sb.append("|")
                sb.append(code)
            }
            sb.toString()
        }
        localStorage.setItem(KEY_USE_CODE, formatted)

        val textView = rootView.findViewById<TextView>(R.id.saleType)
        // Only commas become pipes, so a space after a comma stays: "X, Y" is stored as "X| Y".
        val saleTypes = textView.text.toString().replace(',', '|')
        localStorage.setItem(KEY_SALE_TYPE, saleTypes)

        var spinner: Spinner? = rootView.findViewById(R.id.bedroomsMin)
        var selected = spinner!!.selectedItem as String
        // "Any" means no bound and is stored as an empty string. restoreSpinner then selects
        // nothing for it unless an item is itself empty.
        if ("Any" == selected) selected = ""
        localStorage.setItem(KEY_BEDS_FROM, selected)

        spinner = rootView.findViewById(R.id.bedroomsMax)
        selected = spinner!!.selectedItem as String
        if ("Any" == selected) selected = ""
        localStorage.setItem(KEY_BEDS_TO, selected)

        spinner = rootView.findViewById(R.id.bathroomsMin)
        // The bathroom spinners may be absent from the layout, so each one is skipped when not
        // found.
        if (spinner != null ) {
            selected = spinner.selectedItem as String
            if ("Any" == selected) selected = ""
            localStorage.setItem(KEY_BATHS_FROM, selected)
        }

        spinner = rootView.findViewById(R.id.bathroomsMax)
        if (spinner != null ) {
            selected = spinner.selectedItem as String
            if ("Any" == selected) selected = ""
            localStorage.setItem(KEY_BATHS_TO, selected)
        }

        set(KEY_LIVING_AREA_FROM, R.id.livingAreaMin)
        set(KEY_LIVING_AREA_TO, R.id.livingAreaMax)

        spinner = rootView.findViewById(R.id.ownerOccupied)
        if (spinner != null ) {
            // Only the first character is stored, so "Yes" becomes "Y", and ownerOccupiedItem
            // widens it again on restore. A null selection stores null.
            var item = spinner.selectedItem as String?
            if (item != null && item.isNotEmpty()) item = item.substring(0, 1)
            localStorage.setItem(KEY_OWNER_OCCUPIED, item)
        }
    }

    /**
     * Stores the EditText text under key when the view exists. The storage field must already be
     * set by restoreState, or the !! throws.
     */
    private fun set(key: String, viewId: Int) {
        val view = rootView.findViewById<EditText>(viewId)
        if (view != null) {
            storage!!.setItem(key, view.text.toString())
        }
    }

    /**
     * Assigns storage on the first call, then copies each stored entry into its view and the
     * in-memory fields. A missing entry leaves its view untouched, except the living-area fields,
     * which restoreText blanks.
     */
    fun restoreState() {
        val appUtils = AppUtils.getInstance(context)
        if (storage == null) storage = appUtils.localStorage

        var date = storage!!.getDate(KEY_SALE_DATE_FROM)
        if (date != null) {
            fromDate = Calendar.getInstance()
            fromDate!!.time = date
            // The date fields are looked up without a null check, so the layout must contain them
            // whenever a date is stored.
            val view = rootView.findViewById<EditText>(R.id.saleDateFrom)
            view.setText(DATE_FORMAT.format(date))
        }

        date = storage!!.getDate(KEY_SALE_DATE_TO)
        if (date != null) {
            toDate = Calendar.getInstance()
            toDate!!.time = date
            val view = rootView.findViewById<EditText>(R.id.saleDateTo)
            view.setText(DATE_FORMAT.format(date))
        }

        var stored = storage!!.getItem(KEY_USE_CODE)
        if (stored != null) {
            val useCodes = rootView.findViewById<EditText>(R.id.useCode)
            selectedUseCodes.clear()
            // Splits the pipe-separated value, dropping trailing empty pieces, and replaces the
            // whole list.
            val parsedUseCodes = stored.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (s in parsedUseCodes) selectedUseCodes.add(s)
            var formattedUseCodes: String
            if (Settings(context).isDataTrace(context)) {
                // The arrays are passed in the reverse order from saveState. Selected entries are
                // matched against the code array, and a match needs the whole array item to equal
                // the entry. Their descriptions come back joined by pipes, which is what the field
                // shows.
                formattedUseCodes = getListItems(R.array.land_use_descriptions_bk, R.array.land_use_codes_bk, selectedUseCodes)
            } else {
                // Example: "a1|b2" is shown as "a1, b2".
                formattedUseCodes = stored.replace("|", ", ")
            }
            useCodes.setText(formattedUseCodes)
        }

        stored = storage!!.getItem(KEY_SALE_TYPE)
        if (stored != null) {
            val saleTypes = rootView.findViewById<EditText>(R.id.saleType)
            selectedSaleTypes.clear()
            val parsedSaleTypes = stored.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (s in parsedSaleTypes) selectedSaleTypes.add(s)
            // Shown with plain commas, the separator saveState turns back into pipes, so the text
            // survives a save and restore.
            saleTypes.setText(stored.replace('|', ','))
        }

        restoreSpinner(storage!!.getItem(KEY_BEDS_FROM), R.id.bedroomsMin)
        restoreSpinner(storage!!.getItem(KEY_BEDS_TO), R.id.bedroomsMax)
        restoreSpinner(storage!!.getItem(KEY_BATHS_FROM), R.id.bathroomsMin)
        restoreSpinner(storage!!.getItem(KEY_BATHS_TO), R.id.bathroomsMax)
        // Owner-occupied is stored as one letter, so it is widened to the full spinner item before
        // matching.
        restoreSpinner(storage!!.getItem(KEY_OWNER_OCCUPIED)?.let { ownerOccupiedItem(it) }, R.id.ownerOccupied)
        restoreText(KEY_LIVING_AREA_FROM, R.id.livingAreaMin)
        restoreText(KEY_LIVING_AREA_TO, R.id.livingAreaMax)
    }

    /**
     * Selects the first item whose text equals stored exactly. A null value, a missing spinner or
     * no match leaves the current selection.
     */
    private fun restoreSpinner(stored: String?, spinnerId: Int) {
        if (stored != null) {
            val spinner = rootView.findViewById<Spinner>(spinnerId)
            if (spinner != null ) {
                for (i in 0 until spinner.count) {
                    val value = spinner.getItemAtPosition(i) as String
                    if (value == stored) {
                        spinner.setSelection(i )
                        break
                    }
                }
            }
        }
    }

    /**
     * saveState keeps only the first letter of the owner-occupied choice. This finds the spinner
     * item that the stored value stands for, or gives the stored value back if none does.
     */
    private fun ownerOccupiedItem(stored: String): String {
        // Items are checked in spinner order. The first one that either equals stored or, for a
        // one-letter value, starts with it is returned.
        val spinner = rootView.findViewById<Spinner>(R.id.ownerOccupied) ?: return stored
        for (i in 0 until spinner.count) {
            val value = spinner.getItemAtPosition(i) as String
            if (value == stored || (stored.length == 1 && value.startsWith(stored))) return value
        }
        return stored
    }

    /**
     * A missing entry blanks the field instead of keeping its earlier text.
     */
    private fun restoreText(key: String, viewId: Int) {
        val view = rootView.findViewById<EditText>(viewId)
        if (view != null) {
            val stored = storage!!.getItem(key)
            view.setText(stored ?: "")
        }
    }

    /**
     * For each display-array item found in list, splits the storage-array item at the same index
     * on commas and collects the pieces in array order, then joins them with pipes. Example:
     * display ["Homes", "Shops"], storage ["h1,h2", "s1"] and list ["Shops", "Homes"] give
     * "h1|h2|s1". A null list gives an empty string, and the storage array needs at least as many
     * items as the display array.
     */
    private fun getListItems(forStorageListId: Int, forDisplayListId: Int, list: List<String>?): String {
        if (list == null) return ""
        val resources = context.resources
        val forStorage = resources.getStringArray(forStorageListId)
        val forDisplay = resources.getStringArray(forDisplayListId)
        val rtn: MutableList<String> = ArrayList()
        for (i in forDisplay.indices) {
            if (list.contains(forDisplay[i])) {
                val codes = forStorage[i].split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                rtn.addAll(Arrays.asList(*codes))
            }
        }
        return StringUtilities.join(rtn, "|")
    }

    /**
     * The field text changes only when the range passes checkDates. On failure both dates are
     * cleared, but the field keeps its earlier text.
     */
    fun setEndSaleDate(date: Calendar) {
        toDate = date
        if (!checkDates()) return // Error dialog shown and field back to null
        val textEdit = rootView.findViewById<EditText>(R.id.saleDateTo)
        textEdit.setText(DATE_FORMAT.format(date.time))
    }

    /**
     * Resets each input under filterViewId, empties the selection lists and dates, then saves that
     * empty state. Spinners return to the positions setUpSpinners recorded. Any exception is
     * logged and rethrown, so callers still see it.
     */
    fun clearViews(filterViewId: Int) {
        try {
            val selectedParent = rootView.findViewById<ViewGroup>(filterViewId)
            clearChildViews(selectedParent)
            selectedUseCodes.clear()
            selectedSaleTypes.clear()
            fromDate = null
            toDate = null
            saveState()
        } catch (e: Exception) {
            logger.severe("Error clearing farm filters", e)
            throw e
        }
    }

    /**
     * The Spinner test must come before the ViewGroup test, because Spinner is itself a ViewGroup
     * and would otherwise have its children walked instead of being reset. A spinner with no
     * recorded default keeps its selection.
     */
    private fun clearChildViews(selectedParent: View) {
        if (selectedParent is EditText) {
            selectedParent.setText("")
        } else if (selectedParent is Spinner) {
            logger.info("Clearing a spinner")
            val spinner = selectedParent
            val defaultValue = spinnerDefaults[spinner.id]
            if (defaultValue == null) {
                logger.warning("No default value available for this spinner")
                return
            }
            logger.info("Setting spinner to position $defaultValue")
            spinner.setSelection(defaultValue)
        } else if (selectedParent is ViewGroup) {
            val vg = selectedParent
            for (j in 0 until vg.childCount) {
                val child = vg.getChildAt(j)
                clearChildViews(child)
            }
        }
    }

    /**
     * minDate and date go to the DateChooser as given. The chosen date reaches the caller only
     * through listener.
     */
    fun openDatePicker(minDate: Calendar?, date: Calendar?, listener: DateChooser.DateChosenListener) {
        val dateChooser = DateChooser(context, listener)
        dateChooser.showDatePicker(minDate, date)
    }

    /**
     * The check runs only when both dates are set; with one or none it returns true. The start
     * must be strictly before the end, so equal instants fail, show the error dialog and clear
     * both dates.
     */
    fun checkDates(): Boolean {
        if (fromDate != null && toDate != null) {
            if (!(fromDate!!.before(toDate))) {
                val errorMessage = context.getString(R.string.error_date_range)
                DialogUtils.getInstance().showDialog(context, errorMessage)
                fromDate = null
                toDate = null
                return false
            }
        }
        return true
    }

    /**
     * Must run before clearViews or any range check, because both read spinnerDefaults. Both max
     * spinners start at position 10, so rooms_max needs at least eleven items.
     */
    fun setUpSpinners() {
        val bathsMin = setSpinner(R.id.bathroomsMin, R.array.rooms_min)
        spinnerDefaults[R.id.bathroomsMin] = 0
        val bathsMax = setSpinner(R.id.bathroomsMax, R.array.rooms_max)
        bathsMax.setSelection(10)
        spinnerDefaults[R.id.bathroomsMax] = 10

        val bathsListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long,
            ) {
                // Positions are compared, not item text, so the check relies on rooms_min and
                // rooms_max lining up index by index. With max at 4, moving min to 6 resets min to
                // 0. With min at 5, moving max to 3 resets max to 10.
                val min = bathsMin.selectedItemPosition
                val max = bathsMax.selectedItemPosition
                if (max < min) {
                    DialogUtils.getInstance().showDialog(context, "Maximum must be equal to or greater than minimum")
                    val spin = parent as Spinner
                    // Only the spinner that fired is reset, to the default recorded for its id.
                    spin.setSelection(spinnerDefaults[spin.id]!!)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        bathsMin.onItemSelectedListener = bathsListener
        bathsMax.onItemSelectedListener = bathsListener

        // Owner-occupied gets no range check, only a default for clearViews.
        setSpinner(R.id.ownerOccupied, R.array.yes_no_maybe)
        spinnerDefaults[R.id.ownerOccupied] = 0

        val bedsMin = setSpinner(R.id.bedroomsMin, R.array.rooms_min)
        spinnerDefaults[R.id.bedroomsMin] = 0
        val bedsMax = setSpinner(R.id.bedroomsMax, R.array.rooms_max)
        bedsMax.setSelection(10)
        spinnerDefaults[R.id.bedroomsMax] = 10

        val bedsListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long,
            ) {
                // Same position rule as the bathroom listener, but the message comes from a string
                // resource.
                val min = bedsMin.selectedItemPosition
                val max = bedsMax.selectedItemPosition
                if (max < min) {
                    val errorMessage = context.getString(R.string.error_max_min)
                    DialogUtils.getInstance().showDialog(context, errorMessage)
                    val spin = parent as Spinner
                    spin.setSelection(spinnerDefaults[spin.id]!!)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        bedsMin.onItemSelectedListener = bedsListener
        bedsMax.onItemSelectedListener = bedsListener
    }

    /**
     * Fills the spinner from the string-array resource rangeValues using the filter_spinner item
     * layout. The spinner must exist in rootView.
     */
    private fun setSpinner(spinnerId: Int, rangeValues: Int): Spinner {
        val spinner = rootView.findViewById<Spinner>(spinnerId)
        val adapter = ArrayAdapter.createFromResource(context, rangeValues, R.layout.filter_spinner)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        return spinner
    }

    /**
     * The storage keys are shared by all instances. The init block assigns them when the companion
     * is initialised, before any instance reads them.
     */
    companion object {
        private lateinit var KEY_BATHS_FROM : String
        private lateinit var KEY_BATHS_TO : String
        private lateinit var KEY_BEDS_FROM : String
        private lateinit var KEY_BEDS_TO : String
        private lateinit var KEY_HOMEOWNER_EXEMPTION : String
        private lateinit var KEY_LIVING_AREA_FROM : String
        private lateinit var KEY_LIVING_AREA_TO : String
        private lateinit var KEY_OWNER_OCCUPIED : String
        private lateinit var KEY_POOL : String
        private lateinit var KEY_SALE_DATE_FROM : String
        private lateinit var KEY_SALE_DATE_TO : String
        private lateinit var KEY_SALE_TYPE : String
        private lateinit var KEY_USE_CODE : String
        private lateinit var KEY_YEAR_BUILT_FROM : String
        private lateinit var KEY_YEAR_BUILT_TO : String

        init {
            KEY_BATHS_FROM = "com.alremex.common.baths_from";
            KEY_BATHS_TO = "com.alremex.common.baths_to";
            KEY_BEDS_FROM = "com.alremex.common.beds_from";
            KEY_BEDS_TO = "com.alremex.common.beds_to";
            KEY_HOMEOWNER_EXEMPTION = "com.alremex.common.homeowner_exemption";
            KEY_LIVING_AREA_FROM = "com.alremex.common.living_area_from";
            KEY_LIVING_AREA_TO = "com.alremex.common.living_area_to";
            KEY_OWNER_OCCUPIED = "com.alremex.common.owner_occupied";
            KEY_POOL = "com.alremex.common.pool_type";
            KEY_SALE_DATE_FROM = "com.alremex.common.sale_date_from";
            KEY_SALE_DATE_TO = "com.alremex.common.sale_date_to";
            KEY_SALE_TYPE = "com.alremex.common.sale_type";
            KEY_USE_CODE = "com.alremex.common.use_code";
            KEY_YEAR_BUILT_FROM = "com.alremex.common.year_built_from";
            KEY_YEAR_BUILT_TO = "com.alremex.common.year_built_to";
        }

        /**
         * Gives a four-digit year and two-digit month and day with no separators. It is used for
         * both the JSON dates and the date fields.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.US)
    }

    /**
     * Runs on construction. The data-trace variant hides the sale-type row, and when theme_dark is
     * false both expand buttons get the black icon.
     */
    init {
        if (Settings(context).isDataTrace(context)) {
            val saleTypeRow = rootView.findViewById<View>(R.id.sale_type_row)
            saleTypeRow.visibility = View.GONE
        }
        if (!Resource.getBoolean(context, R.bool.theme_dark)) {
            var imageButton = rootView.findViewById<ImageButton>(R.id.useCodeBtn)
            imageButton.setImageResource(R.drawable.expand_black)
            imageButton = rootView.findViewById(R.id.saleTypeBtn)
            imageButton.setImageResource(R.drawable.expand_black)
        }
    }
}
