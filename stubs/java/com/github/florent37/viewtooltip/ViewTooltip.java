// Stand-in for the ViewTooltip library: a text bubble shown in a PopupWindow beside its view.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ViewTooltip {

    public enum Position {
        LEFT, RIGHT, TOP, BOTTOM
    }

    private final Context context;
    private final View anchor;
    private CharSequence text = "";
    private Position position = Position.TOP;
    private boolean clickToHide;
    private boolean autoHide;
    private long duration;

    private ViewTooltip(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity != null ? activity : view.getContext(), view);
    }

    /**
     * Only a resource id is taken here; the library also accepts the text as a String.
     */
    public ViewTooltip text(int textResId) {
        this.text = context.getText(textResId);
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    /** Shows the tooltip now, or once the view is attached to a window. */
    public TooltipView show() {
        final TooltipView tooltip = new TooltipView(context, anchor, text, position);
        if (clickToHide) {
            tooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tooltip.close();
                }
            });
        }
        anchor.post(new Runnable() {
            @Override
            public void run() {
                tooltip.open();
            }
        });
        if (autoHide) {
            anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tooltip.close();
                }
            }, duration);
        }
        return tooltip;
    }

    /** The bubble's text view; close() removes it from the screen. */
    public static class TooltipView extends TextView {
        private final View anchor;
        private final Position position;
        private final PopupWindow popup;
        private boolean closed;

        TooltipView(Context context, View anchor, CharSequence text, Position position) {
            super(context);
            this.anchor = anchor;
            this.position = position;
            float density = context.getResources().getDisplayMetrics().density;
            int padding = Math.round(8 * density);
            setPadding(padding, padding, padding, padding);
            setText(text);
            setTextColor(Color.WHITE);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFF1565C0);
            background.setCornerRadius(6 * density);
            setBackground(background);
            // The bubble is a plain rounded box in a non-focusable PopupWindow, with no arrow
            // pointing at the view as the library's tooltip has.
            popup = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }

        void open() {
            if (closed || anchor.getWindowToken() == null) {
                return;
            }
            int maxWidth = anchor.getRootView().getWidth();
            measure(View.MeasureSpec.makeMeasureSpec(maxWidth > 0 ? maxWidth : Integer.MAX_VALUE >> 2,
                    View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int x = location[0] + (anchor.getWidth() - width) / 2;
            int y = location[1] + (anchor.getHeight() - height) / 2;
            switch (position) {
                case TOP:
                    y = location[1] - height;
                    break;
                case BOTTOM:
                    y = location[1] + anchor.getHeight();
                    break;
                case LEFT:
                    x = location[0] - width;
                    break;
                case RIGHT:
                    x = location[0] + anchor.getWidth();
                    break;
            }
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
        }

        public void close() {
            closed = true;
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }
}
