package com.alremex.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Does the device's part under Robolectric: launches the manifest's launcher activity, follows the
 * activities it starts, and performs what a person would do (tap, type, drawer, back, wait, screen).
 */
class Device(private val screens: File = File("target/screens")) {
    private val controllers = ArrayList<ActivityController<out Activity>>()
    /** Intents handed to other apps (dial, mail chooser, home), newest last. */
    val sent = ArrayList<Intent>()
    private val startedBy = HashMap<ActivityController<out Activity>, ActivityController<out Activity>>()
    val activity: Activity get() = controllers.last { !it.get().isFinishing }.get()
    private var shots = 0

    init { // a new device has fresh storage: the app's storage singleton outlives Robolectric's reset between tests
        com.alremex.common.utils.AppUtils::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // so do the device data and the local broadcasts' receivers, which belong to the last test's app
        com.alremex.common.utils.DeviceData.reset()
        androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // and FileProvider's roots, taken from the first app storage that shared a file
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // the manifest's normal permissions are granted at install, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): Device {
        controllers.add(Robolectric.buildActivity(type, intent).setup())
        return settle()
    }

    /** Runs the main looper and background work until nothing is left to do, following started activities. */
    fun settle(millis: Long = 1500): Device {
        var quiet = 0L
        while (quiet < millis) {
            val looper = shadowOf(Looper.getMainLooper())
            val busy = !looper.isIdle
            looper.idle()
            if (follow() || busy) quiet = 0 else { Thread.sleep(50); quiet += 50 }
        }
        return this
    }

    private fun follow(): Boolean {
        var started = false
        // started activities are kept by the instrumentation; the one on top started them
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            val type = Class.forName(next.component?.className ?: run { sent.add(next); null } ?: continue)
            if (!Activity::class.java.isAssignableFrom(type)) continue
            val starter = controllers.lastOrNull { !it.get().isFinishing } ?: controllers.last()
            @Suppress("UNCHECKED_CAST")
            val child = Robolectric.buildActivity(type as Class<Activity>, next)
            controllers.add(child)
            startedBy[child] = starter
            child.setup()
            started = true
        }
        for (c in controllers.filter { it.get().isFinishing && !it.get().isDestroyed }) {
            val result = shadowOf(c.get())
            // only a caller that asked for a result gets one
            startedBy[c]?.takeIf { !it.get().isDestroyed }?.let {
                runCatching { shadowOf(it.get()).receiveResult(c.get().intent, result.resultCode, result.resultIntent) }
            }
            c.pause().stop().destroy()
            started = true
        }
        return started
    }

    /** The dialog on top of the current activity, if one shows. */
    val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && owner(it.context) === activity }

    private fun owner(context: android.content.Context?): android.content.Context? =
        if (context is android.content.ContextWrapper && context !is Activity) owner(context.baseContext) else context

    private fun roots(): List<View> = listOfNotNull(dialog?.window?.decorView, activity.window.decorView)

    fun find(name: String): View {
        val (pkg, id) = if (name.startsWith("android:")) "android" to name.removePrefix("android:") else activity.packageName to name
        val resId = activity.resources.getIdentifier(id, "id", pkg)
        return roots().firstNotNullOfOrNull { it.findViewById<View>(resId)?.takeIf { v -> v.isShown } }
            ?: roots().firstNotNullOfOrNull { it.findViewById<View>(resId) }
            ?: throw IllegalArgumentException("no view $name on ${activity.javaClass.simpleName}")
    }

    fun tap(name: String): Device { find(name).performClick(); return settle() }

    fun type(name: String, text: String): Device { (find(name) as TextView).text = text; return settle(200) }

    /** Types key by key as a keyboard does: each character is one change that the field's watchers see. */
    fun keyIn(name: String, text: String): Device {
        val field = find(name) as android.widget.EditText
        field.setText("")
        text.forEach { field.text.append(it) }
        return settle(200)
    }

    /** Taps the first shown text holding these words (or the clickable row around it). */
    fun tapText(words: String): Device {
        fun hit(v: View): View? {
            if (!v.isShown) return null
            if (v is TextView && v.text.contains(words)) return v
            return if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { hit(v.getChildAt(it)) } else null
        }
        var v: View? = roots().firstNotNullOfOrNull { hit(it) } ?: throw IllegalArgumentException("no text $words")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: throw IllegalArgumentException("nothing to tap at $words")).performClick()
        return settle()
    }

    /** Taps the link (a clickable span) over these words in a shown text. */
    fun tapLink(words: String): Device {
        fun hit(v: View): Boolean {
            if (!v.isShown) return false
            val text = (v as? TextView)?.text as? android.text.Spanned
            val start = text?.indexOf(words) ?: -1
            if (start >= 0) text!!.getSpans(start, start + words.length, android.text.style.ClickableSpan::class.java)
                .firstOrNull()?.let { it.onClick(v); return true }
            return v is ViewGroup && (0 until v.childCount).any { hit(v.getChildAt(it)) }
        }
        if (roots().none { hit(it) }) throw IllegalArgumentException("no link at $words")
        return settle()
    }

    /** Chooses the item with this text in a spinner. */
    fun pick(name: String, item: String): Device {
        val spinner = find(name) as android.widget.AdapterView<*>
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString() == item })
        return settle(300)
    }

    /** A finger swipes row ROW of the list NAME to the left, then the clock runs on while the row slides away. */
    fun swipeLeft(name: String, row: Int): Device {
        val list = find(name) as ViewGroup
        val y = list.getChildAt(row).let { it.top + it.height / 2f }
        val t = android.os.SystemClock.uptimeMillis()
        for (i in 0..10) list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20L,
            if (i == 0) android.view.MotionEvent.ACTION_DOWN else android.view.MotionEvent.ACTION_MOVE, list.width * (0.9f - i * 0.1f), y, 0))
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220L, android.view.MotionEvent.ACTION_UP, list.width * -0.1f, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000))
        return settle(2000)
    }

    fun drawer(item: String): Device {
        val nav = activity.findViewById<NavigationView>(activity.resources.getIdentifier("left_drawer", "id", activity.packageName))
        nav.menu.performIdentifierAction(activity.resources.getIdentifier(item, "id", activity.packageName), 0)
        return settle()
    }

    fun back(): Device {
        dialog?.let { it.dismiss(); return settle() }
        activity.onBackPressed(); return settle()
    }

    /** The visible text of the screen on top (a dialog first). */
    fun text(): String {
        val out = StringBuilder()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.append(v.text).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots().forEach { walk(it) }
        return out.toString()
    }

    /** Prints the visible text and saves a PNG of the screen under target/screens/. */
    fun screen(name: String): String {
        val text = text()
        println("== screen ${++shots}: $name (${activity.javaClass.simpleName}) ==\n$text")
        screens.mkdirs()
        for ((i, root) in roots().reversed().withIndex()) {
            val w = root.width.takeIf { it > 0 } ?: 480
            val h = root.height.takeIf { it > 0 } ?: 800
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(screens, "%02d-%s%s.png".format(shots, name, if (i > 0) "-dialog" else "")).outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        return text
    }

    /** One line of a steps file: tap ID | type ID TEXT | drawer ITEM | back | wait MS | screen NAME. */
    fun step(line: String) {
        val parts = line.trim().split(" ", limit = 3)
        when (parts[0]) {
            "tap" -> tap(parts[1])
            "type" -> type(parts[1], parts.getOrElse(2) { "" })
            "drawer" -> drawer(parts[1])
            "back" -> back()
            "wait" -> settle(parts[1].toLong())
            "screen" -> screen(parts.getOrElse(1) { "screen" })
            "", "#" -> {}
            else -> if (!parts[0].startsWith("#")) throw IllegalArgumentException("unknown step: $line")
        }
    }
}
