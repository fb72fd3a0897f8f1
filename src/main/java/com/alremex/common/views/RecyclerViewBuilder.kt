/*
 * Collects the settings for a list screen through chained setters and turns them into a configured
 * RecycleAdapter in build. build installs a vertical LinearLayoutManager and fills in defaults: an
 * empty list and the two-item white layout. It then passes the view ids, the binder and the
 * alternate flag to the adapter, attaches it, adds swipe handling only when a swipe listener was
 * given, and adds a divider decoration.
 */
package com.alremex.common.views

import android.content.Context

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alremex.propertyforcecore.R

class RecyclerViewBuilder(
    private val context: Context,
    private val recyclerView: RecyclerView
) {
    private var clickListener: ((Int) -> Unit)? = null
    private var swipeCallback: ((RecyclerView.ViewHolder) -> Unit)? = null
    /**
     * Any negative value means unset, so build substitutes the default layout.
     */
    private var layoutResource = -1
    /**
     * Passed to the adapter by reference, so adapter deletions change this same list.
     */
    private var data: MutableList<RecycleAdapter.Datum>? = null
    private var views: IntArray? = null
    private var itemBinder: RecycleAdapter.ItemBinder? = null
    private var viewBinder: RecycleAdapter.ViewBinder? = null
    private var alternate = false

    fun setClickListener(listener: (Int) -> Unit): RecyclerViewBuilder {
        clickListener = listener
        return this
    }

    fun setSwipeListener(listener: (RecyclerView.ViewHolder) -> Unit): RecyclerViewBuilder {
        swipeCallback = listener
        return this
    }

    fun setLayoutResource(id: Int): RecyclerViewBuilder {
        layoutResource = id
        return this
    }

    fun setData(list: MutableList<RecycleAdapter.Datum>): RecyclerViewBuilder {
        data = list
        return this
    }

    fun setViewIds(vararg ids: Int): RecyclerViewBuilder {
        views = ids
        return this
    }

    fun setAlternate(alt: Boolean): RecyclerViewBuilder {
        alternate = alt
        return this
    }

    /**
     * Throws when a ViewBinder is already set, mirroring the rule inside the adapter.
     */
    internal fun setItemBinder(binder: RecycleAdapter.ItemBinder): RecyclerViewBuilder {
        if (viewBinder != null) {
            throw IllegalArgumentException("Cannot set both ViewBinder and ItemBinder")
        }
        itemBinder = binder
        return this
    }

    /**
     * Throws when an ItemBinder is already set.
     */
    fun setViewBinder(binder: RecycleAdapter.ViewBinder): RecyclerViewBuilder {
        if (itemBinder != null) {
            throw IllegalArgumentException("Cannot set both ViewBinder and ItemBinder")
        }
        viewBinder = binder
        return this
    }

    /**
     * The adapter's setters run before it is attached, so the first bind already sees the view
     * ids, binder and alternate flag.
     */
    fun build(): RecycleAdapter {
        val mLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = mLayoutManager

        // An empty list keeps the adapter's non-null data access from failing when no data was
        // supplied.
        if (data == null) {
            data = ArrayList()
        }

        if (layoutResource < 0) {
            layoutResource = R.layout.white_two_item_list
        }

        val adapter =
            RecycleAdapter(layoutResource, data, clickListener)

        val views = this.views
        if (views != null) {
            adapter.setTextViews(*views.copyOf())
        }

        val itemBinder = this.itemBinder
        // The builder's setters keep at most one binder set, so only one branch can apply.
        if (itemBinder != null) {
            adapter.setItemBinder(itemBinder)
        } else {
            val viewBinder = this.viewBinder
            if (viewBinder != null) {
                adapter.setViewBinder(viewBinder)
            }
        }

        adapter.setAlternate(alternate)

        recyclerView.adapter = adapter

        // An ItemTouchHelper is created only when a swipe listener exists; otherwise rows cannot
        // be swiped.
        swipeCallback?.let { callback ->
            ItemTouchHelper(RecycleAdapter.TouchCallback(callback)).apply {
                attachToRecyclerView(recyclerView)
            }
        }

        // Dividers follow the layout manager's orientation, which is vertical for this default
        // LinearLayoutManager.
        val dividerItemDecoration =
            DividerItemDecoration(recyclerView.context, mLayoutManager.orientation)
        recyclerView.addItemDecoration(dividerItemDecoration)

        return adapter
    }
}
