/*
 * Card view that shows the current user's photo and the agent's phone, email, name and company, or
 * hides itself when the user is not authenticated. Construction inflates the layout, then either
 * uses the cached Parse user or logs in asynchronously and fills the card from the login callback.
 * Filling the card loads the photo asynchronously and sets the text from stored settings through
 * setUserText, which subclasses can override.
 */
package com.alremex.common.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import com.parse.LogInCallback
import com.parse.ParseUser
import com.alremex.common.models.User
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

/**
 * The user layout shows the user's image, name, email etc
 */
open class UserLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CardView(context, attrs) {
    /**
     * The cast requires the view's context to be a FragmentActivity; any other context makes
     * construction throw.
     */
    private val logger = RemoteLogger.getLogger(context as FragmentActivity)

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot true, inflate returns this card itself, so hiding v later hides the
        // whole layout.
        val v = inflater.inflate(R.layout.layout_user_report, this, true)
        var user = ParseUser.getCurrentUser() as User?

        if (user == null) {
            // When no user is cached, the card stays unfilled until login completes; if login
            // fails, it is never filled and a system error is reported instead.
            User.logIn(context, LogInCallback { loggedInUser, parseException ->
                if (parseException == null) {
                    init(v, loggedInUser as User, context)
                } else {
                    logger.severe("Error logging in to parse", parseException)
                    DialogUtils.getInstance().reportSystemError(context)
                }
            })

        } else {
            init(v, user, context)
        }
    }

    /**
     * Initialise the user layout
     */
    fun init(v: View, user: User, context: Context) {
        if (user.isAuthenticated) {
            val photo = findViewById<ImageView>(R.id.photo)

            // A null image means the user has no photo, so the view is removed; a load error
            // instead shows a placeholder icon centred on a white background.
            user.getPhoto({ image ->
                if (image == null) {
                    photo.visibility = View.GONE
                } else {
                    photo.setImageBitmap(image)
                }
            }, { ex: Throwable? ->
                photo.setImageDrawable(resources.getDrawable(R.drawable.account_noimg))
                photo.setBackgroundColor(resources.getColor(android.R.color.white))
                photo.scaleType = ImageView.ScaleType.CENTER
                Log.e("HomeFragment", "Error getting user photo", ex)
            })

            setUserText(context)
        } else {
            v.visibility = View.GONE
        }
    }

    internal open fun setUserText(context: Context) {
        val settings = Settings(context)
        findViewById<TextView>(R.id.phone).text = settings.agentPhone
        findViewById<TextView>(R.id.email).text = settings.agentEmail
        findViewById<TextView>(R.id.name).text = settings.agentName
        findViewById<TextView>(R.id.company).text = settings.agentCompany
    }
}
