/*
 * Binds a list of rows to a RecyclerView, where each row is a Datum whose values are shown column
 * by column in the views of one item layout. onCreateViewHolder inflates the layout and collects
 * the views named by the configured ids, or text1 and text2 when none were set. onBindViewHolder
 * then paints the background, wires the click listener and fills the views, either itself, through
 * an ItemBinder per cell, or entirely through a ViewBinder. The ItemBinder and the ViewBinder are
 * mutually exclusive, and the view ids must be set before the first holder is created to take
 * effect.
 */
package com.alremex.common.views

import android.graphics.Color
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.alremex.propertyforcecore.R

/**
 * The data list is held by reference, so removals made by delete are visible to whoever passed the
 * list in; getItemCount and binding require it to be non-null.
 */
class RecycleAdapter(
    private val layout: Int,
    private var data: MutableList<Datum>?,
    private val listener: ((Int) -> Unit)?
) : RecyclerView.Adapter<RecycleAdapter.ViewHolder>() {

    private var itemBinder: ItemBinder? = null
    private var viewBinder: ViewBinder? = null
    /**
     * Ids of the views that receive row values, in column order; index i of a Datum goes to the
     * view found for viewIds[i].
     */
    private var viewIds: IntArray? = null
    /**
     * When true, odd positions get the light gray background and even positions stay white.
     */
    private var alternate = false

    interface ItemBinder {
        /**
         * Return true when the view was filled; false makes the adapter fall back to setting the
         * value as text.
         */
        fun bindView(view: View, dataItem: Any, row: Int, column: Int): Boolean
    }

    interface ViewBinder {
        fun onBindViewHolder(datum: Datum, viewHolder: ViewHolder, position: Int)
    }

    /**
     * One row of values, kept in column order.
     */
    class Datum(vararg data: Any) {
        val dataItems = data.toMutableList()

        /**
         * Two rows are equal only when they have the same size and equal values at every index.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Datum) {
                return false
            }
            if (dataItems.size != other.dataItems.size) {
                return false
            }


            for (i in 0 until dataItems.size) {
                if (other.dataItems[i] != dataItems[i]) {
                    return false
                }
            }

            return true
        }

        /**
         * Multiplies the item hashes starting from 13, so order does not matter: items hashing to
         * 2 and 3 give 13 * 2 * 3 = 78.
         */
        override fun hashCode(): Int {
            var hashCode = 13
            for (item in dataItems) {
                hashCode *= item.hashCode()
            }
            return hashCode
        }
    }

    /**
     * Throws when a ViewBinder is already set.
     */
    internal fun setItemBinder(binder: ItemBinder) {
        if (viewBinder != null) {
            throw IllegalArgumentException("Cannot set both ViewBinder and ItemBinder")
        }
        itemBinder = binder
    }

    /**
     * Throws when an ItemBinder is already set.
     */
    internal fun setViewBinder(binder: ViewBinder) {
        if (itemBinder != null) {
            throw IllegalArgumentException("Cannot set both ViewBinder and ItemBinder")
        }
        viewBinder = binder
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    internal fun setData(myDataset: MutableList<Datum>) {
        data = myDataset
        notifyDataSetChanged()
    }

    internal fun setTextViews(vararg viewIds: Int) {
        this.viewIds = viewIds
    }

    internal fun setAlternate(flag: Boolean) {
        alternate = flag
    }

    /**
     * Removes from the shared list and animates only that row.
     */
    internal fun delete(position: Int) {
        data!!.removeAt(position)
        notifyItemRemoved(position)
    }


    /**
     * Looks up each id once at creation, so views[i] lines up with viewIds[i] for binding.
     */
    class ViewHolder(v: ViewGroup, vararg viewIds: Int) : RecyclerView.ViewHolder(v) {
        val views: MutableList<View> = ArrayList(viewIds.size)

        init {
            for (viewId in viewIds) {
                val v = v.findViewById<View>(viewId)
                views.add(v)
            }
        }

        /**
         * Searches the held views for the first one with this id; a match that is not a TextView
         * yields null, as does no match.
         */
        fun getText(viewId: Int): CharSequence? {
            return views.firstOrNull() { it.id == viewId }?.let { view ->
                if (view is TextView) {
                    view.text
                } else {
                    null
                }
            }
        }
    }

    /**
     * Reacts only to left swipes and allows no drag directions, handing the swiped holder to the
     * callback.
     */
    class TouchCallback(
        private val callback: (RecyclerView.ViewHolder) -> Unit
    ) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            callback(viewHolder)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Returning false rejects every drag reorder.
            return false
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // create a new view
        val v = inflater.inflate(layout, parent, false) as ViewGroup
        // Falls back to the two standard text ids when no ids were given.
        if (viewIds == null) {
            setTextViews(android.R.id.text1, android.R.id.text2)
        }

        return ViewHolder(v, *viewIds!!.copyOf())
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // For example, position 3 is odd and so gets the gray background, while position 4 stays
        // white.
        if (alternate) {
            if (position % 2 == 0) {
                viewHolder.itemView.setBackgroundColor(Color.WHITE)
            } else {
                viewHolder.itemView.setBackgroundColor(
                    viewHolder.itemView.context.resources.getColor(
                        R.color.light_gray_background
                    )
                )
            }
        } else {
            // Resets the color because a recycled view may still carry the gray from an earlier
            // odd row.
            viewHolder.itemView.setBackgroundColor(Color.WHITE)
        }

        listener?.let {
            viewHolder.itemView.setOnClickListener {
                // Reads the position at click time rather than binding time, so the index stays
                // correct after rows above are removed.
                listener.invoke(viewHolder.adapterPosition)
            }
        }

        val datum = data!![position]

        if (viewBinder == null) {
            // Each value needs a view at the same index, so a row with more values than view ids
            // fails with an index error.
            for (i in datum.dataItems.indices) {
                val dataItem = datum.dataItems[i]
                val view = viewHolder.views[i]
                view.visibility = View.VISIBLE

                // Without an ItemBinder every cell falls through to the text path.
                var bound = itemBinder?.bindView(view, dataItem, position, i) ?: false
                if (!bound) {
                    // Unbound cells must be TextViews, otherwise this cast throws.
                    view as TextView
                    if (dataItem is Spannable) {
                        // Spannable values keep their spans; anything else is shown through
                        // toString.
                        view.setText(dataItem, TextView.BufferType.SPANNABLE)
                    } else {
                        view.setText(dataItem.toString())
                    }
                }
            }
        } else {
            // A ViewBinder takes over the whole row, skipping the per-cell loop.
            viewBinder!!.onBindViewHolder(datum, viewHolder, position)
        }
    }

    override fun getItemCount(): Int {
        return data!!.size
    }

    fun getItem(position: Int): Datum {
        return data!![position]
    }

}
