/*
 * Base fragment that inflates a recycler list screen. On every resume it asks the subclass for
 * rows through getPropertyData, builds a fresh adapter with click and swipe handlers, stores it in
 * listAdapter and hides the activity's progress indicator. Subclasses must supply the rows and the
 * click action. Swipe handling is optional and does nothing unless overridden.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alremex.common.activities.MainActivity
import com.alremex.propertyforcecore.R

abstract class PropertyList : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.multiple_properties_view, container, false)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val activity = this.activity as MainActivity?

        getPropertyData { data ->
            val recyclerView = rootView!!.findViewById<RecyclerView>(R.id.MultiplePropertyListView)

            val builder = RecyclerViewBuilder(activity!!, recyclerView)
            builder.setClickListener { position -> propertyClicked(activity, position) }
            // The swipe passes the holder's adapter position, so onSwipe receives the row index
            // within the current adapter data.
            builder.setSwipeListener { viewHolder -> this.onSwipe(viewHolder.adapterPosition) }

            // Only the first row is checked: when it has exactly one data item, all rows use the
            // small layout bound to the single text1 view.
            if (data.size > 0 && data[0].dataItems.size == 1) {
                builder.setLayoutResource(R.layout.white_prop_list_small)
                    .setViewIds(android.R.id.text1)
            }

            listAdapter = builder.setData(data.toMutableList()).build()

            getMainActivity { it.hideProgress() }
        }
    }

    var listAdapter : RecycleAdapter? = null

    abstract fun getPropertyData(callback : (p: List<RecycleAdapter.Datum>) -> Unit)
    abstract fun propertyClicked(activity: MainActivity, position: Int)
    open fun onSwipe(position: Int) {}
}
