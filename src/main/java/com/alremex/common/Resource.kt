/*
 * Sends resource lookups and theme styling through one swappable ResourceProvider held in a
 * singleton, so an app can change its strings, colours, images and branding by calling
 * setResourceProvider. Every public lookup delegates to the current provider. The view-hierarchy
 * walk, hint colouring, tinting and density bucketing run here directly. DefaultResourceProvider
 * answers from the calling Context's resources and turns image file names into drawable or mipmap
 * resource identifiers. For text colour, the public setTextColor finds the nearest background
 * Drawable and the provider picks the colours.
 */
package com.alremex.common

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alremex.propertyforcecore.R
import java.io.File

object Resource {
    /**
     * Until this provider is replaced, lookups use the Context's own resources. Only the analytics
     * ID throws, so a real provider must be installed before that ID is requested.
     */
    private var provider: ResourceProvider = object : DefaultResourceProvider() {
        override fun getAnalyticsTrackingId(context: Context): String {
            throw IllegalStateException("Must set up a real resource provider before getting analytics ID")
        }
    }

    fun setResourceProvider(rp: ResourceProvider) {
        provider = rp
    }

    fun getString(context: Context, id: Int): String {
        return provider.getString(id, context)
    }

    fun getInteger(context: Context, key: Int): Int {
        return provider.getInteger(key, context)
    }

    fun getBoolean(context: Context, key: Int): Boolean {
        return provider.getBoolean(key, context)
    }

    fun getColor(context: Context, key: Int): Int {
        return provider.getColor(key, context)
    }

    /**
     * With dark true, header.png is loaded; with dark false, header_light.png. Both go through the
     * provider's getDrawable.
     */
    fun getLogoDrawable(activity: Activity, dark: Boolean = true): Drawable? {
        return if (dark) {
            getDrawable("header.png", activity)
        } else {
            getDrawable("header_light.png", activity)
        }
    }

    fun getDrawable(file: String, activity: Activity): Drawable? {
        return provider.getDrawable(file, activity)
    }

    fun getBitmap(file: String, activity: FragmentActivity): Bitmap? {
        return provider.getBitmap(file, activity)
    }

    fun getIcon(activity: FragmentActivity): Drawable? {
        return provider.getIcon("icon.png", activity)
    }

    /**
     * Uses the view's own background if it has one; otherwise it climbs the parents until it finds
     * a View with a background. If the view has no parent, or the chain reaches a parent that is
     * not a View, b stays null and no colour is set.
     */
    fun setTextColor(view: View, context: Context, vararg textView: TextView) {

        view.background?.let {
            setTextColor(it, context, *textView)
        } ?: run {
            view.parent?.let { parent ->
                if (parent is View) {
                    // walk up the hierarchy until a view with a background is found
                    var useView: View = parent
                    var b: Drawable? = useView.background
                    while (b == null) {
                        useView = useView.parent as? View ?: break
                        b = useView.background
                    }

                    b?.let { setTextColor(it, context, *textView) }
                }
            }
        }
    }

    /**
     * Only an EditText gets a hint colour, and a plain TextView is left unchanged. darkBg picks
     * the hint colour for a dark or a light background.
     */
    fun setHintColor(textView: TextView, darkBg: Boolean, resources: Resources) {
        if (textView is EditText) {
            val editText = textView
            editText.setHintTextColor(if (darkBg) resources.getColor(R.color.hint_color_dark_bg) else resources.getColor(R.color.hint_color_light_bg))
        }
    }

    private fun setTextColor(background: Drawable, context: Context, vararg textViews: TextView) {
        for (textView in textViews) {
            provider.setTextColor(textView, background, context)
        }

    }

    /**
     * Replaces each ImageView's current drawable with a tinted version of it. The colour resource
     * id i is resolved through the provider.
     */
    fun tintImage(context: Context, i: Int, vararg imageView: ImageView) {
        for (iv in imageView) {
            val drawable = iv.drawable
            iv.setImageDrawable(tintDrawable(context, drawable, i))
        }

    }

    private fun tintDrawable(context: Context, drawable: Drawable, i: Int): Drawable {
        val color = getColor(context, i)
        // SRC_IN keeps the drawable's alpha shape and paints it solid in the colour. The filter is
        // set on the drawable passed in, and that same object is returned.
        drawable.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
        return drawable
    }

    fun setBranding(view: View, activity: FragmentActivity, includeEditText: Boolean = true) {
        provider.setBranding(view, activity, includeEditText)
    }

    fun getAnalyticsTrackingId(context: Context): String? {
        return provider.getAnalyticsTrackingId(context)
    }

    /**
     * Maps some densities to standard buckets: 280 becomes DENSITY_HIGH, 360 and 400 become
     * DENSITY_XHIGH, and 420 and 560 become DENSITY_XXHIGH. For example, 400 dpi returns 320. Any
     * other value is returned unchanged.
     */
    fun getScreenDensity(activity: Activity): Int {
        val metrics = DisplayMetrics()
        val windowmanager = activity.windowManager
        val d = windowmanager.defaultDisplay
        d.getMetrics(metrics)
        return when (metrics.densityDpi) {
            280 -> DisplayMetrics.DENSITY_HIGH
            360, 400 -> DisplayMetrics.DENSITY_XHIGH
            420, 560 -> DisplayMetrics.DENSITY_XXHIGH
            else -> metrics.densityDpi
        }
    }

    fun getEulaFile(): File? {
        return provider.getEulaFile()
    }

    interface ResourceProvider {
        fun getString(id: Int, context: Context): String

        fun getInteger(key: Int, context: Context): Int

        fun getBoolean(key: Int, context: Context): Boolean

        fun getColor(key: Int, context: Context): Int

        fun getDrawable(filename: String, activity: Activity): Drawable?

        fun getIcon(filename: String, activity: Activity): Drawable?

        fun setTextColor(textView: TextView, background: Drawable, context: Context)

        fun getBitmap(filename: String, activity: FragmentActivity): Bitmap

        fun setBranding(view: View, activity: FragmentActivity, includeEditText: Boolean)

        fun getAnalyticsTrackingId(context: Context): String?

        fun getEulaFile(): File?
    }

    /**
     * Leaves getAnalyticsTrackingId unimplemented, so a subclass or anonymous object must supply
     * it. Everything else reads the given Context's resources, with no EULA file and no branding
     * changes.
     */
    abstract class DefaultResourceProvider : ResourceProvider {

        override fun getString(id: Int, context: Context): String {
            return context.getString(id)
        }

        override fun getInteger(key: Int, context: Context): Int {
            return context.resources.getInteger(key)
        }

        override fun getBoolean(key: Int, context: Context): Boolean {
            return context.resources.getBoolean(key)
        }

        override fun getColor(key: Int, context: Context): Int {
            return context.resources.getColor(key)
        }

        override fun getDrawable(filename: String, activity: Activity): Drawable? {
            return getImage(filename, "drawable", activity)
        }

        override fun getIcon(filename: String, activity: Activity): Drawable? {
            return getImage(filename, "mipmap", activity)
        }

        /**
         * Looks up the part of the name before the first dot as a resource of the given type in
         * the app's package, so "header_light.png" finds header_light.
         */
        private fun getImage(filename: String, type: String, activity: Activity): Drawable? {
            var m = filename
            if (m.indexOf(".") > -1) {
                // strip the file extension to get the resource name
                m = m.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            }
            val id = activity.resources.getIdentifier(m, type, activity.packageName)
            return activity.getDrawable(id)
        }

        override fun getBitmap(filename: String, activity: FragmentActivity): Bitmap {
            return drawableToBitmap(getDrawable(filename, activity))
        }

        /**
         * A solid ColorDrawable equal to primary gets primaryTextContrast text. Any other solid
         * colour gets black text with light-background hints. A non-solid background gets
         * backgroundText. In the first and last cases, theme_dark decides the hint colour.
         */
        override fun setTextColor(textView: TextView, background: Drawable, context: Context) {
            val resources = context.resources
            val color1 = resources.getColor(R.color.primary)
            val darkBg = getBoolean(R.bool.theme_dark, context)
            if (background is ColorDrawable) {
                val cd = background
                // Packed ARGB ints are compared exactly, so the primary shade with a different
                // alpha counts as a different colour.
                if (cd.color == color1) {
                    textView.setTextColor(getColor(R.color.primaryTextContrast, context))
                    setHintColor(textView, darkBg, resources)
                } else {
                    textView.setTextColor(Color.BLACK)
                    setHintColor(textView, false, resources)
                }
            } else {
                textView.setTextColor(getColor(R.color.backgroundText, context))
                setHintColor(textView, darkBg, resources)
            }
        }

        /**
         * A BitmapDrawable's existing bitmap is returned directly. Anything else is drawn into a
         * new ARGB_8888 bitmap of its intrinsic size.
         */
        private fun drawableToBitmap(drawable: Drawable?): Bitmap {
            if (drawable is BitmapDrawable) {
                val bitmapDrawable = drawable
                if (bitmapDrawable.bitmap != null) {
                    return bitmapDrawable.bitmap
                }
            }

            val bitmap: Bitmap
            // A drawable with no intrinsic size, such as a ColorDrawable, which reports -1, is
            // drawn into a single pixel.
            if (drawable!!.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Single color bitmap will be created of 1x1 pixel
            } else {
                bitmap = Bitmap.createBitmap(
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                )
            }

            val canvas = Canvas(bitmap)
            // A drawable's default bounds are empty, so without this call draw would paint
            // nothing.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        override fun getEulaFile(): File? {
            return null
        }

        override fun setBranding(view: View, activity: FragmentActivity, includeEditText: Boolean) {
            // no op
        }

    }

    @Retention(AnnotationRetention.SOURCE)
    private annotation class Density

}
