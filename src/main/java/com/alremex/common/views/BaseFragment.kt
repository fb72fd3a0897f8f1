/*
 * A base fragment that gives screens shared helpers for forms: reading and checking typed values,
 * formatting money and percent input as it is typed, filling spinners, and expanding or collapsing
 * sections. Most view helpers search from rootView and dereference it with !!, so it must hold the
 * inflated layout before they run. The watchers map records which formatting watcher is on each
 * edit field, so a field is never wired twice and fillForm can detach a watcher while it writes
 * text. Work needing the host MainActivity goes through getMainActivity: it runs at once when
 * attached, or is queued in activityCallbacks and run from onAttach.
 */
package com.alremex.common.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Pair
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.andreabaccega.widget.FormEditText
import com.github.florent37.viewtooltip.ViewTooltip
import com.github.florent37.viewtooltip.ViewTooltip.TooltipView
import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

import java.math.BigDecimal

open class BaseFragment : Fragment() {
    var rootView: View? = null
    lateinit var logger: RemoteLogger
    /**
     * Maps each EditText to the formatting watcher added to it, so the setters can skip fields
     * that already have one and fillForm can remove and restore it.
     */
    private val watchers = HashMap<View, TextWatcher>()
    /**
     * Callbacks asked for while no MainActivity was attached; onAttach runs and clears them.
     */
    private val activityCallbacks = ArrayList<(MainActivity) -> Unit>()

    /**
     * Tint imageview to match color resource.
     */
    fun tintImage(imageView: ImageView, @ColorRes colorResource: Int) {
        val context = imageView.context
        val color = Resource.getColor(context, colorResource)
        // A single empty state set matches every view state, so the one color applies whether the
        // image is pressed, disabled or neither.
        imageView.imageTintList = ColorStateList(arrayOf(IntArray(0)), intArrayOf(color))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment has no activity; the logger is keyed to the host activity.
        val activity = activity!!

        logger = RemoteLogger.Instance.getLogger(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Branding only runs when a subclass has set rootView; tintEditText lets a subclass skip
        // tinting its edit fields.
        rootView?.run {
            Resource.setBranding(this, activity!!, tintEditText())
        }
    }

    override fun onStart() {
        super.onStart()

        // A fragment that is itself a click listener is registered with the activity only while
        // started; onStop undoes this before calling super.
        if (this is View.OnClickListener) {
            getMainActivity { activity ->
                activity.registerClickListener(this@BaseFragment as View.OnClickListener)
            }
        }
    }

    override fun onStop() {
        if (this is View.OnClickListener) {
            getMainActivity { activity ->
                activity.unregisterClickListener(this@BaseFragment as View.OnClickListener)
            }
        }

        super.onStop()
    }

    /**
     * Disables long press on all edit fields below the root view.
     */
    protected fun turnOffEditLongPress() {
        turnOffEditLongPress(rootView)
    }

    /**
     * Disables long press on all edit fields below the given view.
     */
    private fun turnOffEditLongPress(view: View?) {
        // Recurses through every nested group; only EditText leaves are changed, other views are
        // left alone.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                turnOffEditLongPress(view.getChildAt(i))
            }
        } else if (view is EditText) {
            view.isLongClickable = false
        }
    }

    fun setCurrencyFields(vararg exclude: Int) {
        val set = HashSet<Int>()
        for (i in exclude) {
            set.add(i)
        }

        // Throws if rootView is null, and fails the cast if it is not a ViewGroup.
        setCurrencyFields((rootView as ViewGroup?)!!, set)
    }

    private fun setCurrencyFields(rootView: ViewGroup, excludeFields: Set<Int>) {
        for (i in 0 until rootView.childCount) {
            val child = rootView.getChildAt(i)

            if (child is EditText) {
                if (excludeFields.contains(child.id)) {
                    // Excluding a field only clears its focus listener; a watcher already attached
                    // by an earlier call stays on it.
                    child.onFocusChangeListener = null
                } else {
                    // The infix or binds tighter than ==, so this matches only a plain number type
                    // or number plus decimal; a field with any other flag, such as signed, gets no
                    // watcher.
                    if ((child.inputType == InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL ||
                                    child.inputType == InputType.TYPE_CLASS_NUMBER) &&
                            !watchers.containsKey(child)
                    ) {
                        val watcher = MoneyTextWatcher(child)
                        watchers[child] = watcher
                        child.addTextChangedListener(watcher)
                    }
                }
            } else if (child is ViewGroup) {
                setCurrencyFields(child, excludeFields)
            }
        }
    }

    fun setPercentAmountField(fieldId: Int) {
        val field = rootView!!.findViewById<EditText>(fieldId)

        if (watchers.containsKey(field)) {
            return
        }

        val watcher = AmountPercentTextWatcher(field)
        watchers[field] = watcher
        field.addTextChangedListener(watcher)
    }

    /**
     * The id i is read through the activity, not rootView; when the field is empty and required,
     * it gets the error "<fieldName text> is required" and null is returned, otherwise
     * defaultValue.
     */
    fun getFieldValue(
        i: Int,
        fieldName: Int,
        required: Boolean,
        defaultValue: BigDecimal?
    ): BigDecimal? {
        val value = getDecimalFromEdit(i, null)
        if (value == null) {
            if (required) {
                val field = activity!!.findViewById<EditText>(i)
                field.error = getString(fieldName) + " is required"
                return null
            }

            return defaultValue
        }

        return value
    }

    /**
     * Empty text gives defaultValue parsed as a BigDecimal, or null when there is none; non-empty
     * text is cleaned of currency formatting first, and if nothing remains the result is zero, so
     * "$" reads as 0.
     */
    fun getDecimalFromEdit(control: Int, defaultValue: String?): BigDecimal? {
        val field = activity!!.findViewById<EditText>(control)

        val editable = field.text
        val length = editable.length
        if (length == 0) {
            defaultValue?.run {
                return BigDecimal(defaultValue)
            }

            return null
        }

        val fieldValue = StringUtilities.cleanCurrencyString(editable.toString())
        if (fieldValue.isEmpty()) {
            return BigDecimal.ZERO
        }

        // Throws NumberFormatException if the cleaned text is still not a number.
        return BigDecimal(fieldValue)
    }

    fun getIntFromSpinner(spinnerId: Int, units: String?, defaultValue: Int): Int {
        // Assumes the spinner holds strings; with units "months", "12 months" becomes "12" and
        // parses to 12, while text that is still not an integer throws.
        var stringValue = (activity!!.findViewById<Spinner>(spinnerId).selectedItem as String)
        units?.run {
            stringValue = stringValue.replace(" $units", "")
        }

        return if (stringValue.isEmpty()) {
            defaultValue
        } else Integer.parseInt(stringValue)

    }

    @Deprecated("")
    open fun hideProgress() {
        toggleProgress(false)
    }

    @Deprecated("")
    open fun showProgress() {
        toggleProgress(true)
    }

    private fun toggleProgress(visible: Boolean) {
        // Does nothing while detached; the cast throws if the host is not a MainActivity.
        val activity = activity as MainActivity?
        if (activity != null) {
            if (visible) {
                activity.showProgress()
            } else {
                activity.hideProgress()
            }
        }
    }

    private fun reportInputErrors() {
        Toast.makeText(activity, R.string.error_form, Toast.LENGTH_SHORT).show()
    }

    fun setUpSpinner(spinner: Spinner, displayNames: List<String>) {
        setUpSpinner(spinner, displayNames.toTypedArray())
    }

    fun setUpSpinner(spinner: Spinner, displayNames: Array<String>) {
        setUpSpinner(
            spinner,
            displayNames,
            android.R.layout.simple_spinner_item,
            android.R.layout.simple_spinner_dropdown_item
        )
    }

    fun setUpSpinner(spin: Spinner, @ArrayRes array: Int) {
        val activity = activity!!
        // The closed spinner uses the small white layout, the open list the platform dropdown
        // layout.
        val adapter = ArrayAdapter.createFromResource(activity, array, R.layout.white_spinner_small)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spin.adapter = adapter
    }

    private fun setUpSpinner(
        spinner: Spinner,
        displayNames: Array<String>,
        resourceItem: Int,
        resourceDropDownItem: Int
    ) {
        Companion.setUpSpinner(
            spinner,
            displayNames,
            resourceItem,
            resourceDropDownItem,
            activity
        )
    }

    fun setUpSpinner(
        darkSpinner: Int,
        lightSpinner: Int,
        arrayId: Int,
        context: Context
    ): Spinner {
        // The theme flag picks which of two spinners in the layout is filled and shown; the other
        // one is left untouched.
        val isDark = Resource.getBoolean(context, R.bool.theme_dark)
        val spinner =
            if (isDark) rootView!!.findViewById<Spinner>(darkSpinner) else rootView!!.findViewById(
                lightSpinner
            )

        val adapter = ArrayAdapter.createFromResource(
            context, arrayId,
            if (isDark) R.layout.spinner_dark else R.layout.spinner_light
        )

        spinner.visibility = View.VISIBLE
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        return spinner
    }

    internal fun validateFields(vararg requiredFields: Int): Boolean {
        val viewFields = ArrayList<View>(requiredFields.size)
        for (requiredField in requiredFields) {
            viewFields.add(rootView!!.findViewById(requiredField))
        }

        return validateFields(viewFields)
    }

    /**
     * Every field is checked without stopping at the first failure, so all errors show at once,
     * with a single toast at the end.
     */
    protected fun validateFields(requiredFields: List<View>): Boolean {
        var allFieldsValid = true

        for (i in requiredFields.indices) {
            val fieldView = requiredFields[i]
            // Fields removed from layout are never checked, whatever their value.
            if (fieldView.visibility == View.GONE) continue

            if (fieldView is Spinner) {
                // spinner:
                if (!isVisible(fieldView)) continue

                val spin = fieldView
                // Position 0 counts as no selection, so the first item of a required spinner must
                // be a placeholder.
                if (spin.selectedItemPosition == 0) {
                    // -1 is not a positive id, so showSpinnerError uses its default message.
                    showSpinnerError(spin, -1)
                    allFieldsValid = false
                }
            } else if (fieldView is FormEditText) {
                if (!fieldView.testValidity()) {
                    allFieldsValid = false
                }
            } else {
                // Any view other than a Spinner or FormEditText makes validation throw, with i
                // being its place in the list.
                throw IllegalArgumentException(
                    "allFieldsValid control number " + i + " is an unsupported type: " + fieldView.javaClass.name
                )
            }
        }

        if (!allFieldsValid) {
            reportInputErrors()
        }

        return allFieldsValid
    }

    private fun isVisible(view: View): Boolean {
        if (view.visibility != View.VISIBLE) return false

        val parent = view.parent

        // Walks up through parent views; the first parent that is not a View ends the walk as
        // visible.
        return if (parent is View) isVisible(parent) else true
    }

    fun convertPercent(percent: BigDecimal?): BigDecimal? {
        // Turns a percent into a fraction kept to six decimal places, e.g. 7.5 becomes 0.075000.
        return percent?.divide(RepConstants.ONE_HUNDRED, 6, RepConstants.ROUNDING_MODE_INTERNAL)
    }

    fun setOnLongClick() {
        // A long press on the header, when the layout has one, fills tagged fields from their
        // tags.
        rootView!!.findViewById<View>(R.id.header_text)?.setOnLongClickListener {
            fillForm()

            true
        }
    }

    /**
     * Fills every tagged edit field with the text of its tag.
     */
    private fun fillForm(viewGroup: ViewGroup? = rootView as ViewGroup?) {
        // Defaults to the whole rootView and throws if it is null.
        for (i in 0 until viewGroup!!.childCount) {
            val child = viewGroup.getChildAt(i)

            if (child is ViewGroup) {
                fillForm(child)
            } else if (child is EditText && child.tag != null) {
                val watcher: TextWatcher? = watchers[child]

                // The watcher is detached so its formatting does not rewrite the tag text while
                // setText runs, then reattached for later typing.
                watcher?.run {
                    child.removeTextChangedListener(watcher)
                }

                val value = child.tag.toString()
                child.setText(value)

                watcher?.run {
                    child.addTextChangedListener(watcher)
                }
            }
        }
    }

    /**
     * Runs the callback now if a MainActivity is attached, otherwise keeps it for onAttach.
     */
    protected fun getMainActivity(callback: (MainActivity) -> Unit) {
        val activity = activity as MainActivity?
        if (activity != null) {
            callback(activity)
        } else {
            activityCallbacks.add(callback)
        }
    }

    fun replaceFragment(fragment: Fragment, arguments: Bundle) {
        getMainActivity { result ->
            result.replaceFragment(fragment, arguments)
        }
    }

    private fun activityReady(activity: MainActivity) {
        // Each callback is removed right after it runs, so none runs twice.
        val iterator = activityCallbacks.iterator()
        while (iterator.hasNext()) {
            val run = iterator.next()

            run(activity)
            iterator.remove()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Requires the host to be a MainActivity; any queued work runs as soon as it attaches.
        val activity = activity as MainActivity?
        activityReady(activity!!)
    }

    fun setValue(viewId: Int, value: String) {
        val textView = rootView!!.findViewById<TextView>(viewId)
        textView.text = value
    }

    fun setUpViewToggle(listener: OnClickListener?, vararg ids: Pair<Int, Int>) {
        // In each pair, first is the header view id and second is the id of the contents it shows
        // or hides.
        for (pair in ids) {
            setUpViewToggle(pair.first, pair.second, listener)
        }
    }

    fun setUpViewToggle(parent: Int, contents: Int, listener: OnClickListener?) {
        val parentView = rootView!!.findViewById<View>(parent)
        val contentsView =
            rootView!!.findViewById<View>(contents)

        setUpViewToggle(parentView, contentsView, listener)
    }

    fun setUpViewToggle(parent: View, view: View, listener: OnClickListener?) {
        parent.setOnClickListener {
            toggleView(parent, view)
            // The listener gets the contents view, not the header that was clicked.
            listener?.onClick(view)
        }
    }

    fun toggleView(parent: View, view: View) {
        // isShown also needs every ancestor visible, so contents inside a hidden parent count as
        // collapsed and get expanded.
        val expand = !view.isShown

        val activity = activity
        if (expand) {
            view.visibility = View.VISIBLE
            animate(activity, view, R.anim.slide_down)
        } else {
            animate(activity, view, R.anim.slide_up)
            view.visibility = View.GONE
        }

        if (parent is TextView) {
            // A TextView header shows collapse_black while open and expand_black while closed.
            setExpandArrow(parent, expand)
        }
    }

    private fun setExpandArrow(textView: TextView, down: Boolean) {
        if (down) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.collapse_black, 0)
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expand_black, 0)
        }
    }

    fun animate(ctx: Context?, v: View?, animationId: Int) {
        val animation = AnimationUtils.loadAnimation(ctx, animationId)

        if (animation != null) {
            // The animation is reset and the view's current one cleared, so repeated toggles start
            // the slide from the beginning.
            animation.reset()
            if (v != null) {
                v.clearAnimation()
                v.startAnimation(animation)
            }
        }
    }

    @JvmOverloads
    fun showTooltip(
        view: View,
        @StringRes text: Int,
        position: ViewTooltip.Position? = null
    ): TooltipView {
        // The tooltip hides only when clicked, never on a timer, and shows above the view unless a
        // position is given.
        val tooltip =
            ViewTooltip.on(activity, view).text(text).clickToHide(true).autoHide(false, 0L)

        position?.run {
            tooltip.position(position)
        } ?: run {
            tooltip.position(ViewTooltip.Position.TOP)
        }

        val tooltipView = tooltip.show()

        return tooltipView
    }

    /**
     * Subclasses return false to keep branding from tinting their edit fields.
     */
    open fun tintEditText(): Boolean {
        return true
    }

    class MoneyTextWatcher(editText: EditText) : AbstractTextWatcher(editText) {
        override fun format(editable: Editable, editText: EditText) {
            // Walks leftwards from the decimal point (or the end when there is none), counting
            // whole digits, and puts a comma after every third digit while deleting commas found
            // anywhere else in the whole part. For digits only, "1234567" becomes "1,234,567" and
            // then "$1,234,567".
            val point = editable.indexOf('.')
            var i = if (point >= 0) point - 1 else editable.length - 1
            var skipped = 0
            while (i >= 0) {
                val currentChar = editable[i]
                val isComma = currentChar == ','
                // skipped counts the digits already passed to the right, so a comma belongs after
                // this character when that count is a nonzero multiple of three; for "1234" the
                // check first passes at index 0, giving "1,234".
                if (skipped > 0 && skipped % 3 == 0) {
                    if (!isComma) {
                        // Walking leftwards means inserting or deleting here only moves characters
                        // already handled, so the indexes still to visit stay valid.
                        editable.insert(i + 1, ",")
                    }
                } else if (isComma) {
                    editable.delete(i, i + 1)
                }

                if (Character.isDigit(currentChar)) {
                    skipped++
                }

                i--
            }

            editable.insert(0, "\$")
        }
    }

    class PercentTextWatcher(editText: EditText) : AbstractTextWatcher(editText) {
        override fun format(editable: Editable, editText: EditText) {
            // Adds a trailing percent sign once and puts the cursor just before it, so further
            // typing lands ahead of the sign.
            if (!editable.toString().endsWith("%")) {
                editable.append("%")
                editText.setSelection(editable.length - 1)
            }
        }
    }

    companion object {
        /**
         * Does nothing when rootView is null or the view is not found; otherwise each compound
         * drawable is tinted in place with SRC_IN, keeping its shape but taking the color.
         */
        fun tintTextDrawable(textViewId: Int, color: Int, rootView: View?) {
            rootView ?: return

            val view = rootView.findViewById<TextView>(textViewId)
            view?.run {
                val context = rootView.context
                val tintColor = Resource.getColor(context, color)
                for (drawable in view.compoundDrawables) {
                    drawable?.run {
                        setColorFilter(PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN))
                    }
                }
            }
        }

        private fun showSpinnerError(spinner: Spinner, errorMessage: Int) {
            // Ids of zero or below fall back to the standard required-selection message.
            val message = errorMessage.takeIf { it > 0 } ?: R.string.error_required_selection
            val selectedView = spinner.selectedView as TextView
            // An empty error string still shows the error mark; the message replaces only the text
            // of the shown item, not the adapter data.
            selectedView.error = ""
            selectedView.setTextColor(Color.RED) //just to highlight that this is an error
            selectedView.setText(message) //changes the selected item text to this
        }

        fun setUpSpinner(
            spinner: Spinner,
            displayNames: Array<String>,
            resourceItem: Int,
            resourceDropDownItem: Int,
            context: Context?
        ) {
            // Throws if no context is given, such as when the fragment is detached.
            val adapter = ArrayAdapter(context!!, resourceItem, displayNames)
            adapter.setDropDownViewResource(resourceDropDownItem)

            spinner.adapter = adapter
        }
    }
}
