package com.alremex.common.utils

import android.view.MotionEvent

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.alremex.common.views.RecycleAdapter

/**
 * Swipe-to-dismiss for a list. The swipe itself is RecycleAdapter's TouchCallback (left swipe)
 * attached through an ItemTouchHelper; the dismissed row's position goes to the listener.
 */
class SwipeableRecyclerViewTouchListener(recyclerView: RecyclerView, private val listener: SwipeListener)
    : RecyclerView.OnItemTouchListener {

    interface SwipeListener {
        fun canSwipe(): Boolean

        fun onDismissedBySwipeLeft(recyclerView: RecyclerView, reverseSortedPositions: IntArray)

        fun onDismissedBySwipeRight(recyclerView: RecyclerView, reverseSortedPositions: IntArray)
    }

    init {
        ItemTouchHelper(RecycleAdapter.TouchCallback { viewHolder ->
            val position = viewHolder.absoluteAdapterPosition
            if (listener.canSwipe() && position != RecyclerView.NO_POSITION) {
                listener.onDismissedBySwipeLeft(recyclerView, intArrayOf(position))
            } else {
                // Puts the swiped row back
                recyclerView.adapter?.notifyItemChanged(viewHolder.absoluteAdapterPosition)
            }
        }).attachToRecyclerView(recyclerView)
    }

    // The ItemTouchHelper handles the touches
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = false

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
