/*
 * Hosts the app's shell: a toolbar, a left navigation drawer and one frame_container whose content
 * fragment replaceFragment swaps and pushes on the back stack. onCreate builds everything in a
 * fixed order. It defers billing setup until the Parse service reports ready, and it shows either
 * the what's-new dialog or the Play in-app update check. Fragments and widgets call back into the
 * activity for shared services: progress dialogs, analytics, a click-listener fan-out, a queued
 * runtime-permission flow, and billing calls whose results go to whichever ProductUpdateListener
 * last started a purchase or consume. Whether each drawer group is expanded is kept in navState,
 * which setUpNavItems seeds and toggleNavGroup flips.
 */
package com.alremex.common.activities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import bolts.Continuation
import bolts.Task
import bolts.TaskCompletionSource

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback
import com.alremex.common.ApplicationCommon
import com.alremex.common.PasswordChange
import com.alremex.common.PermissionHandler
import com.alremex.common.Resource
import com.alremex.common.models.User
import com.alremex.common.utils.Analytics
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.KUtils
import com.alremex.common.utils.OrderTitle
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.billing.BaseBillingUtils.ProductUpdateListener
import com.alremex.common.utils.billing.BillingUtils
import com.alremex.common.utils.billing.InAppProduct.Entitlement
import com.alremex.common.utils.billing.InAppProduct.Offering
import com.alremex.common.utils.billing.InAppProduct.Sku
import com.alremex.common.utils.logging.ParsedotcomLogHandler
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.common.utils.services.WebServiceBody
import com.alremex.common.views.CalcAffordabilityFragment
import com.alremex.common.views.CalcPITIFragment
import com.alremex.common.views.CalculatorsMenu
import com.alremex.common.views.CameraSearchFragment
import com.alremex.common.views.ContactDialog
import com.alremex.common.views.EstimateResultFragment
import com.alremex.common.views.FarmAlertSettings
import com.alremex.common.views.FarmMap
import com.alremex.common.views.FarmReportList
import com.alremex.common.views.HomeView
import com.alremex.common.views.NetSheetBuyerFragment
import com.alremex.common.views.NetSheetSellerFragment
import com.alremex.common.views.SavedPropertyList
import com.alremex.common.views.SearchByAddress
import com.alremex.common.views.SearchByApn
import com.alremex.common.views.SearchByOwner
import com.alremex.common.views.SupportFragment
import com.alremex.common.views.WebViewFragment
import com.alremex.propertyforcecore.R
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases

import java.util.concurrent.CountDownLatch

/**
 * Implements PasswordChange for the password prompt and ProductUpdateListener, so billing purchase
 * and consume events can be received here and forwarded to the current billingListener.
 */
class MainActivity : AppCompatActivity(), PasswordChange, ProductUpdateListener {

    /**
     * Captured in onCreateOptionsMenu. setAgentInfo dereferences it with !!, so setAgentInfo must
     * not run before the options menu exists.
     */
    private var optionsMenu: Menu? = null

    private var drawerLayout: DrawerLayout? = null
    /**
     * Created in setUpNavDrawer. onOptionsItemSelected uses it with !!, which relies on onCreate
     * having already run setUpNavDrawer.
     */
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Holds a single listener: setBackListener replaces any earlier one. When it returns true,
     * onBackPressed stops before any back-stack handling.
     */
    private var backListener: (() -> Boolean)? = null

    /**
     * Because this is a set, registering the same listener twice still calls it only once per
     * onClick. The iteration order is not defined.
     */
    private val clickListeners = HashSet<OnClickListener>()
    /**
     * Handlers waiting for a permission answer. handlePermissionResponse calls each one once and
     * then empties the list, including handlers queued while a request dialog was open.
     */
    private val permissionHandlers = ArrayList<PermissionHandler>()

    // subscription stuff

    private lateinit var billingUtils : BillingUtils

    /**
     * Only the success path of purchaseSubscription assigns this. Until a subscription is bought
     * in this activity instance, isEntitlementOwned passes null.
     */
    private var purchaserInfo: PurchaserInfo? = null

    /**
     * Maps a drawer group id to whether that group is expanded. toggleNavGroup reads it with !!,
     * so every group it can toggle must first be seeded by setUpNavItems.
     */
    private val navState: MutableMap<Int, Boolean> = HashMap()

    /**
     * Receives the forwarded onPurchasesUpdated and onConsumeFinished events. Each purchaseProduct
     * or consume call overwrites it, so the most recent caller wins.
     */
    private var billingListener: ProductUpdateListener? = null

    /**
     * initializeBilling creates a fresh latch, and waitForBillingClient hands it to
     * AsyncUtils.await as the readiness gate for billing calls.
     */
    private lateinit var billingReady : CountDownLatch

    private lateinit var logger: RemoteLogger

    /**
     * Set while a system permission request is showing, so further checkPermission calls only
     * queue their handler instead of opening a second request.
     */
    private var permissionDialogOpen = false

    /**
     * Stays null unless checkForUpdate creates it. onDestroy uses a safe call for that reason.
     */
    private var appUpdateManager : AppUpdateManager? = null

    /**
     * Generated when the activity is constructed, for a menu item added in code. onNavClick
     * matches it in its when, and setUpNavItems removes the item before re-adding it so repeated
     * setup leaves only one copy.
     */
    private val orderTitleId = View.generateViewId()

    /**
     * Same scheme as orderTitleId, used for the what's-new item in the support group.
     */
    private val whatsNewId = View.generateViewId()

    /**
     * checkForUpdate registers this just before the flexible flow starts, and onDestroy removes
     * it. Only the DOWNLOADED status triggers a reaction, which is the restart prompt in
     * updateReady.
     */
    private val installStateListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            updateReady()
        }
    }

    override fun hideProgress() {
        DialogUtils.getInstance().hideProgress()
    }

    override fun showProgress() {
        DialogUtils.getInstance().showProgress(this)
    }

    fun showNonCancelableProgress() = DialogUtils.getInstance().showProgress(this, false)

    fun showProgress(messageResource : Int) {
        DialogUtils.getInstance().showProgress(messageResource, this)
    }

    fun showProgress(message : String) {
        DialogUtils.getInstance().showProgress(message, this, true)
    }

    /**
     * Initialize the navigation drawer and replace the fragment with an
     * instance of HomeView
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Passes an empty bundle instead of null. onSaveInstanceState clears outState, so a
        // recreated activity restores no fragment state, and goHome below rebuilds the content.
        super.onCreate(savedInstanceState ?: Bundle())
        logger = RemoteLogger.getLogger(this)

        val settings = Settings(this)

        // Billing is set up only when a farm subscription is required or the farm_model string is
        // anything other than free. Otherwise billingUtils and billingReady are never initialized.
        if (settings.isFarmSubscriptionRequired || Resource.getString(
                this,
                R.string.farm_model
            ) != "free"
        ) {
            // Deferred until Parse is ready because initializeBilling may need to log a Parse user
            // in before BillingUtils can be built.
            ParseDotComService.getInstance().notifyParseReady {
                initializeBilling()
            }
        }

        // The layout must be inflated before goHome, setUpToolbar and setUpNavDrawer, because all
        // of them look up views or frame_container in it.
        setContentView(R.layout.main)

        // handleExtras returns false on every path. The home fragment is therefore always placed
        // first and becomes back-stack entry one.
        if (!handleExtras()) {
            goHome()
        }

        // The toolbar has to be installed as the support action bar before the drawer toggle is
        // created and synced in onPostCreate.
        setUpToolbar()

        setUpNavDrawer()

        // Runs after the UI is built. Its work is asynchronous and ends with a background save of
        // the current Parse user, if one is logged in.
        updateUser()

        // check for whats new first, then check for update
        if (!checkWhatsNew(settings)) {
            // Runs only when checkWhatsNew reports no earlier recorded version, so an upgraded
            // launch shows what's new instead of also prompting for an update.
            checkForUpdate()
        }
    }

    /**
     * Queries Play for a flexible update until a flow has been started. Once it starts,
     * updateVersion is set to the same string the guard compares against, so later launches skip
     * the query entirely.
     */
    private fun checkForUpdate() {
        val settings = Settings(this)

        if ("1.0" != settings.updateVersion) {
            appUpdateManager = AppUpdateManagerFactory.create(this).also {
                // The result arrives asynchronously. Nothing happens when no update is available
                // or the flexible type is not allowed.
                it.appUpdateInfo.addOnSuccessListener { info ->
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ) {
                        val dialogUtils = DialogUtils.getInstance()

                        // Stored before the flow is attempted, so the update is not offered again
                        // even when startUpdateFlowForResult throws below.
                        settings.updateVersion = "1.0"
                        // Registered before the flow starts so the DOWNLOADED state is not missed.
                        // The !! holds because the also block assigns the manager before this
                        // success listener can run.
                        appUpdateManager!!.registerListener(installStateListener)

                        try {
                            // The user's answer returns through onActivityResult with
                            // UPDATE_REQUEST_CODE.
                            appUpdateManager!!.startUpdateFlowForResult(
                                // Pass the intent that is returned by 'getAppUpdateInfo()'.
                                info,
                                // Or 'AppUpdateType.IMMEDIATE' for forced updates.
                                AppUpdateType.FLEXIBLE,
                                // The current activity making the update request.
                                this,
                                // Include a request code to later monitor this update request.
                                UPDATE_REQUEST_CODE
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            logger.severe("Error requesting update", e)
                            // The error dialog is the only feedback the user gets, because
                            // updateVersion is already saved and the query is not repeated on
                            // later launches.
                            dialogUtils.showDialog(this, R.string.error_app_update)
                        }
                    }
                }
            }
        }
    }

    /**
     * installStateListener calls this once the download finishes. The restart button calls
     * completeUpdate, and the dismiss button does nothing.
     */
    internal fun updateReady() {
        DialogUtils.getInstance().showDialog(
            this,
            R.string.update_downloaded,
            yesButton = KUtils.getDialogClickListener { _, _ -> appUpdateManager!!.completeUpdate() },
            noButton = DialogUtils.doNothingListener,
            yesText = R.string.restart,
            noText = R.string.dismiss)
    }

    /**
     * Creates the notification channel and passes any launch extras to the Firebase message
     * service, then returns false so onCreate shows the home fragment.
     */
    private fun handleExtras() : Boolean {
        val extras = intent.extras

        // create notification channel, required for API 26 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel id and name come from string resources, so notifications posted with the
            // default channel id land in this channel.
            val channelId = getString(R.string.default_notification_channel_id)

            val description = getString(R.string.default_notification_channel_name)

            val notificationManager = getSystemService(
                    NotificationManager::class.java)

            val channel = NotificationChannel(channelId, description,
                    NotificationManager.IMPORTANCE_LOW)

            notificationManager.createNotificationChannel(channel)
        }

        // handle notification extras the activity was started with
        extras?.let {
            // The application instance is dereferenced with !!, so ApplicationCommon.application
            // must be set before this activity starts.
            ApplicationCommon.application!!.getFirebaseMessageService().handleNotification(it, this)
        }

        return false
    }

    private fun updateUser() {
        // When no user is logged in, nothing is written: neither the Firebase id nor the
        // subscription flags.
        val user = ParseUser.getCurrentUser() as User?

        if (null != user) {
            // Both tasks fill in fields on the same user object, which is then saved once.
            val updateDataTasks = ArrayList<Task<*>>()

            updateDataTasks.add(ApplicationCommon.application!!.getFirebaseMessageService().
                    setFirebaseId(user))

            updateDataTasks.add(setSubscribeFlag(user))

            // whenAll waits for every task even when one fails. The continuation still saves the
            // user, so a successful half is kept when the other faults.
            Task.whenAll(updateDataTasks).continueWith(object : Continuation<Void, Void?> {
                override fun then(task: Task<Void>): Void? {
                    if (task.isFaulted) {
                        logger.severe("Error setting user data", task.error)
                    }

                    // A single save after both updates sends the Firebase id and the farm alert
                    // flags in one write.
                    user.saveInBackground(object : SaveCallback {
                        override fun done(e: ParseException?) {
                            if (null == e) {
                                logger.info("Saved farm alert subscription settings" +
                                        " and Firebase ID to user ${user.objectId}")
                            }
                            else {
                                logger.severe("Error saving user", e)
                            }
                        }
                    })

                    return null
                }
            })
        }
    }

    /**
     * Returns true whenever a previous version is recorded and differs from the guard string,
     * whether or not the dialog is shown. A null previousVersion returns false.
     */
    private fun checkWhatsNew(settings: Settings) : Boolean {
        val previousVersion = settings.previousVersion
        val hasPreviousVersion = null != previousVersion &&
                "1.0" != previousVersion

        if (hasPreviousVersion && resources.getBoolean(R.bool.whats_new_enabled)) {
            // The positive button opens the what's-new page in the content frame, and cancel only
            // dismisses the dialog.
            DialogUtils.getInstance().showDialog(this, R.string.whats_new_message,
                    R.string.whats_new, KUtils.getDialogClickListener { _, _ ->
                openWhatsNew()
            }, null, -1, android.R.string.cancel)
        }

        // Do this after displaying whats new
        settings.setVersion()

        return hasPreviousVersion
    }

    /**
     * Wraps the callback-based isSubscribeSet in a Bolts task so updateUser can join it with the
     * Firebase id task. The task completes with null, or with the error callback's exception.
     */
    private fun setSubscribeFlag(user : User) : Task<*> {
        val completionSource = TaskCompletionSource<Any?>()

        val autoSubscribe = Resource.getBoolean(this, R.bool.auto_subscribe_farm_alerts)

        logger.debug("Auto subscribe farm alerts: $autoSubscribe")

        if (autoSubscribe) {
            user.isSubscribeSet(
                    this,
                    {
                        alreadySet ->

                        logger.debug("User ${user.email}" +
                                " has auto subscribe flag already set: $alreadySet")

                        // The three flags are written only when the subscribe flag is not already
                        // set, so existing values are left as they are.
                        if (!alreadySet) {
                            logger.debug("Setting flags")

                            user.autoSubscribeFarmAlerts = true
                            user.farmAlertEmailNotifications = true
                            user.farmAlertPushNotifications = true
                        }

                        // immediate notifications outside of release builds
                        if ("release" != "release") {
                            user.setNotificationSchedule("now")
                        }

                        completionSource.setResult(null)
                    },
                    {
                        exception ->
                        completionSource.setError(exception)
                    }
            )
        } else {
            // With auto-subscribe off, the task completes at once and does not hold up whenAll in
            // updateUser.
            completionSource.setResult(null)
        }

        return completionSource.task
    }

    override fun onStop() {

        // Flushes queued log records each time the activity stops.
        ParsedotcomLogHandler.logFromQueue(this)

        super.onStop()
    }

    override fun onDestroy() {
        appUpdateManager?.unregisterListener(installStateListener)

        super.onDestroy()
    }

    /**
     * Creates the readiness latch, configures the RevenueCat Purchases singleton if it does not
     * exist yet, and builds BillingUtils only once a Parse user is logged in.
     */
    private fun initializeBilling() {
        billingReady = CountDownLatch(1)
        // A rep code entered after the app started (first run) asks for billing that the application did not configure.
        if (Purchases.sharedInstance == null) Purchases.configure(application, getString(R.string.revenuecat_key))

        if (null == ParseUser.getCurrentUser()) {
            // With no current user, billing setup waits for the login. If the login fails, the
            // error is logged and BillingUtils is not built in this activity instance.
            User.logIn(this, object : LogInCallback {
                override fun done(user: ParseUser?, e: ParseException?) {
                    if (null == e) {
                        initBillingUtils()
                    } else {
                        logger.severe("Error logging in to parse", e)
                    }
                }
            })

            return
        }

        initBillingUtils()
    }

    private fun initBillingUtils() {
        // The activity is passed as both constructor arguments. An init failure is logged and
        // shown as an error dialog, while success shows nothing.
        billingUtils = BillingUtils(this, this)

        billingUtils.init(this) {
            e ->
            if (null != e) {
                logger.severe("Error setting up billing", e)

                DialogUtils.getInstance().showDialog(this@MainActivity, R.string.error_billing)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Clears what super just wrote, so a recreated activity starts with an empty bundle and
        // onCreate rebuilds the screen from HomeView rather than restoring fragments.
        outState.clear()
    }

    /**
     * Sets up the toolbar and associated listeners
     */
    private fun setUpToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(Resource.getColor(this, R.color.accent))

        // The title is blanked because the visible label comes from the menu_text item set in
        // onCreateOptionsMenu and setAgentInfo.
        toolbar.title = ""

        toolbar.setTitleTextColor(Resource.getColor(this, R.color.tab_text_color))

        // attaching the action bar to the toolbar
        setSupportActionBar(toolbar)

        // wrapped in a post to delay the change until the toolbar is ready
        toolbar.post {
            val icon = ResourcesCompat.getDrawable(resources, R.drawable.ham_menu, null)
            toolbar.navigationIcon = icon
        }

        // show toolbar icon
        with(supportActionBar!!) {
            // Enables the home button that ActionBarDrawerToggle intercepts in
            // onOptionsItemSelected to open and close the drawer.
            setDisplayHomeAsUpEnabled(true)

            setHomeButtonEnabled(true)
        }
    }

    /**
     * Sets up the navigation drawer and associated listeners
     */
    private fun setUpNavDrawer() {
        // Set up navigation drawer
        this.drawerLayout = findViewById(R.id.drawer_layout)

        val drawerList = findViewById<NavigationView>(R.id.left_drawer)

        // retrieve and set header image for navigation drawer
        val navHeader = drawerList.getHeaderView(0)

        var headerImage : ImageView? = navHeader.findViewById(R.id.logo)

        // dark header image, unless the header only has a light logo view
        val dark = null != headerImage

        if (!dark) {
            headerImage = navHeader.findViewById(R.id.logo_light)
        }

        // The bitmap name follows the dark or light choice. When Resource returns no bitmap, the
        // image defined in the layout stays.
        val headerImageFileName = if (dark) "header.png" else "header_light.png"

        val headerImageBitmap = Resource.getBitmap(headerImageFileName, this@MainActivity)

        if (headerImageBitmap != null) {
            // Relies on the header containing logo_light whenever logo is absent.
            headerImage!!.setImageBitmap(headerImageBitmap)
        }

        // Get the color from resources
        val drawerBackgroundColor = Resource.getColor(this, R.color.drawer_background)

        // Set background color programmatically
        drawerList.setBackgroundColor(drawerBackgroundColor)

        navHeader.setBackgroundColor(drawerBackgroundColor)

        // A ColorStateList with one empty state set matches every state, so checked and pressed
        // items keep the same text colour.
        val drawerTextColor = Resource.getColor(this, R.color.drawer_text)

        // needs to be an array when passed to constructor
        val states = arrayOf(IntArray(0))

        // single state color state list for the item text
        drawerList.itemTextColor = ColorStateList(
            states,
            intArrayOf(drawerTextColor)
        )

        // Runs before setMenuOpened below, so on the first launch setUpNavItems still sees the
        // menu as never opened and leaves the main groups expanded.
        setUpNavItems(drawerList)

        drawerList.setNavigationItemSelectedListener { menuItem ->
            onNavClick(drawerList, menuItem)
            true
        }

        // Closing the drawer broadcasts DRAWER_CLOSED before calling super. Opening it re-tints
        // the header icons and hides the soft keyboard.
        mDrawerToggle = object : ActionBarDrawerToggle(this, drawerLayout,
            R.string.drawer_open, R.string.drawer_close) {
            override fun onDrawerClosed(view: View) {
                broadcastMessage(DRAWER_CLOSED, null)

                super.onDrawerClosed(view)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                tintMenuItems()
                hideKeyboard()
            }
        }

        drawerLayout!!.addDrawerListener(mDrawerToggle!!)

        // The drawer is opened on every launch, not only the first.
        drawerLayout!!.openDrawer(Gravity.LEFT)

        val settings = Settings(this)

        // Records the first opening. From then on setUpNavItems collapses the properties and farm
        // groups.
        if (!settings.hasMenuOpened()) {
            settings.setMenuOpened()
        }
    }

    /**
     * Does nothing when the service is unavailable or the content view has no window token yet.
     */
    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?

        inputMethodManager?.let {
            val contentView = findViewById<View>(android.R.id.content)
            val windowToken = contentView.windowToken

            windowToken?.let {
                inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    /**
     * Handles clicks on items in the navigation drawer
     */
    private fun onNavClick(drawerList: NavigationView, menuItem : MenuItem) {
        // Only branches that assign fragment lead to replaceFragment. Group headers toggle in
        // place and keep the drawer open, while action items do their own work.
        var fragment : Fragment? = null

        var closeDrawer = true

        when (menuItem.itemId) {
            R.id.nav_properties -> {
                toggleNavGroup(drawerList.menu, R.id.nav_properties_group)
                closeDrawer = false
            }
            R.id.nav_farm -> {
                toggleNavGroup(drawerList.menu, R.id.nav_farm_group)
                closeDrawer = false
            }
            R.id.nav_calculators -> {
                toggleNavGroup(drawerList.menu, R.id.nav_calc_group)
                closeDrawer = false
            }
            R.id.nav_netsheets -> {
                toggleNavGroup(drawerList.menu, R.id.nav_netsheets_group)
                closeDrawer = false
            }
            R.id.nav_contact -> {
                toggleNavGroup(drawerList.menu, R.id.nav_contact_group)
                closeDrawer = false
            }
            R.id.nav_support -> {
                toggleNavGroup(drawerList.menu, R.id.nav_support_group)
                closeDrawer = false
            }
            R.id.search_map -> {
                // go to the home page
                fragment = HomeView()
            }
            R.id.search_address -> {
                // goes to search by address
                fragment = SearchByAddress()
            }
            R.id.search_owner -> {
                // goes to search by owner
                fragment = SearchByOwner()
            }
            R.id.search_apn -> {
                fragment = SearchByApn()
            }
            R.id.search_camera -> {
                // replaces fragment with camera fragment
                fragment = CameraSearchFragment()
            }
            R.id.previous_props -> {
                // goes to previous properties
                fragment = SavedPropertyList()
            }
            // When HomeView is the current content, its map center is passed to the farm map
            // through the getMapState callback. Any other screen opens the farm map without a
            // center. fragment stays null in both cases.
            R.id.new_farm -> {
                // If the active fragment is HomeView, open the farm map with its map state
                if (supportFragmentManager.findFragmentById(R.id.frame_container) is HomeView) {
                    val homeView = supportFragmentManager.findFragmentById(R.id.frame_container) as HomeView

                    homeView.getMapState { center -> FarmMap.openFarmMap(center, this) }
                }
                else {
                    FarmMap.openFarmMap(this)
                }
            }
            R.id.saved_farms -> {
                fragment = FarmReportList()
            }
            R.id.buyer_net_sheet -> {
                fragment = NetSheetBuyerFragment()
            }
            R.id.seller_net_sheet -> {
                fragment = NetSheetSellerFragment()
            }
            R.id.affordability -> {
                fragment = CalcAffordabilityFragment()
            }
            R.id.piti -> {
                fragment = CalcPITIFragment()
            }
            R.id.calculators -> fragment = CalculatorsMenu()
            R.id.farm_alert_settings -> fragment = FarmAlertSettings()
            R.id.contact_rep -> {
                contactRep()
            }
            whatsNewId -> {
                openWhatsNew()
            }
            R.id.nav_tutorials -> {
                // The tutorial and about pages both use WebViewFragment and differ only in the url
                // argument.
                val tutorialFragment = WebViewFragment()

                val bundle = Bundle()
                bundle.putString("url", getString(R.string.tutorials_url))

                tutorialFragment.arguments = bundle

                fragment = tutorialFragment
            }
            R.id.nav_settings -> {
                fragment = ApplicationCommon.application!!.getSettingsScreen()
            }
            R.id.app_support -> {
                fragment = SupportFragment()
            }
            R.id.about -> {
                fragment = WebViewFragment()

                val bundle = Bundle()
                bundle.putString("url", getString(R.string.about_url))

                fragment.arguments = bundle
            }
            // Tracks the analytics event first, then builds the message and hands it to
            // EmailHelper. The item exists only when an order-title email is configured.
            orderTitleId -> {
                this.track("property_report", "order_title")
                OrderTitle.generateMessage(this, null).also {
                    EmailHelper(this).sendEmail(it)
                }
            }
        }

        // Every replacement is pushed on the back stack, so onBackPressed can return to the
        // previous page.
        if (null != fragment) {
            replaceFragment(fragment)
        }

        if (closeDrawer) {
            closeDrawer()
        }
    }

    /**
     * drawerLayout!! requires setUpNavDrawer to have run.
     */
    private fun closeDrawer() = drawerLayout!!.closeDrawer(Gravity.LEFT)

    /**
     * Builds the what's-new url from the app version, the data provider, four feature flags and an
     * environment name, then shows it in a WebViewFragment and closes the drawer.
     */
    private fun openWhatsNew() {
        val whatsNew = WebViewFragment()
        val settings = Settings(this)

        val pipeline = settings.dataProvider

        val environment = when ("release") {
            "release" -> "prod"
            else -> "qa"
        }

        // do the substring so we have major.minor, i.e. 3.7
        val index = StringUtilities.nthIndexOf(ApplicationCommon.application!!.version!!, ".", 2)

        // Both the application and its version are dereferenced with !!, so both must be set
        // before what's new can open.
        val version = ApplicationCommon.application!!.version!!.substring(0, index)

        val farmFlag = settings.isFarmEnabled
        val documentFlag = Resource.getBoolean(this, R.bool.document_links)
        val calculatorFlag = settings.isCalculatorsEnabled
        val netSheetFlag = Resource.getBoolean(this, R.bool.net_sheets_enabled)
        val bundle = Bundle()

        // The argument order must match the placeholders in the whats_new_url format string:
        // version, pipeline, the four flags, then environment.
        bundle.putString("url", getString(R.string.whats_new_url, version, pipeline, farmFlag, documentFlag, calculatorFlag, netSheetFlag, environment))
        whatsNew.arguments = bundle

        replaceFragment(whatsNew)

        closeDrawer()
    }

    /**
     * Flips both the group's visibility and its navState entry. For example, a collapsed
     * calculators group stored as false becomes visible and is stored as true, and a second tap
     * reverses that.
     */
    private fun toggleNavGroup(menu: Menu, groupId : Int) {
        val isShown = navState[groupId]!!

        menu.setGroupVisible(groupId, !isShown)

        navState[groupId] = !isShown
    }

    /**
     * Perform initial setup of navigation items. Groups are collapsed
     * by default.
     */
    private fun setUpNavItems(navigationView: NavigationView) {
        // Called from setUpNavDrawer and again from settingsChanged, so every step must be
        // repeatable on a menu that is already set up.
        val menu = navigationView.menu

        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)

            logger.debug("Menu item $i: ${menuItem.title}, id = ${menuItem.itemId}")
        }

        val settings = Settings(this)

        // A disabled feature hides both its header item and its group, so its group can no longer
        // be toggled from the drawer.
        if (!settings.isFarmEnabled) {
            val farm = menu.findItem(R.id.nav_farm)

            farm.isVisible = false

            menu.setGroupVisible(R.id.nav_farm_group, false)
        }

        if (!settings.isCalculatorsEnabled) {
            val calculatorsItem = menu.findItem(R.id.nav_calculators)

            calculatorsItem.isVisible = false

            menu.setGroupVisible(R.id.nav_calc_group, false)
        }

        // Net sheets are hidden when their flag is off or when the office state is TX.
        if (!Resource.getBoolean(this, R.bool.net_sheets_enabled) || "TX" == settings.officeState) {
            val netSheetsItem = menu.findItem(R.id.nav_netsheets)

            netSheetsItem.isVisible = false

            menu.setGroupVisible(R.id.nav_netsheets_group, false)
        }

        // Removing these items first keeps re-runs from adding duplicates.
        menu.removeItem(whatsNewId)
        menu.removeItem(orderTitleId)

        if (resources.getBoolean(R.bool.whats_new_enabled)) {
            // Added to the support group, which is collapsed below, so the item appears only after
            // that group is expanded.
            menu.add(R.id.nav_support_group, whatsNewId, 7, R.string.whats_new)
        }

        // collapse main groups after the first time, otherwise expand for the first time
        if (settings.hasMenuOpened()) {
            // hasMenuOpened is false only before setUpNavDrawer records the first opening. On that
            // first launch, properties and farm stay expanded and navState says so.
            menu.setGroupVisible(R.id.nav_properties_group, false)
            menu.setGroupVisible(R.id.nav_farm_group, false)

            navState[R.id.nav_properties_group] = false
            navState[R.id.nav_farm_group] = false
        }
        else {
            navState[R.id.nav_properties_group] = true
            navState[R.id.nav_farm_group] = true
        }

        // The remaining groups always start collapsed, with navState matching the menu so the
        // first tap expands them.
        menu.setGroupVisible(R.id.nav_calc_group, false)
        menu.setGroupVisible(R.id.nav_netsheets_group, false)
        menu.setGroupVisible(R.id.nav_contact_group, false)
        menu.setGroupVisible(R.id.nav_support_group, false)

        navState[R.id.nav_calc_group] = false
        navState[R.id.nav_netsheets_group] = false
        navState[R.id.nav_contact_group] = false
        navState[R.id.nav_support_group] = false

        // Titles are rebuilt on each run, so a representative name changed before settingsChanged
        // is shown.
        val contactRepTitle = getString(R.string.contact_agent, settings.repFullName)

        menu.findItem(R.id.contact_rep).title = contactRepTitle

        menu.findItem(R.id.nav_contact).title = Resource.getString(this, R.string.app_short_name)

        if (StringUtilities.isNotBlank(settings.orderTitleEmail)) {
            // Explicitly hidden to match the collapsed contact group. Expanding that group with
            // setGroupVisible shows it along with the rest of the group.
            menu.add(R.id.nav_contact_group, orderTitleId, 4, "Order Title").also {
                it.isVisible = false
            }
        }

        tintMenuItems(menu)
    }

    /**
     * Rebuilds the drawer items and the toolbar contact title after settings change, and lets a
     * visible HomeView re-enable farm features. The options menu must already exist because
     * setAgentInfo uses it.
     */
    fun settingsChanged() {
        setUpNavItems(findViewById(R.id.left_drawer))
        setAgentInfo()

        val fragment = supportFragmentManager.findFragmentById(R.id.frame_container)

        if (fragment is HomeView) {
            fragment.enableFarm()
        }
    }

    private fun tintMenuItems() = tintMenuItems(findViewById<NavigationView>(R.id.left_drawer).menu)

    private fun tintMenuItems(menu: Menu) =
        tintMenuItems(
            menu,
            R.id.nav_properties,
            R.id.nav_farm,
            R.id.nav_calculators,
            R.id.nav_netsheets,
            R.id.nav_contact,
            R.id.nav_tutorials,
            R.id.nav_settings,
            R.id.nav_support
        )

    /**
     * Every id passed in must exist in the menu and have an icon, since findItem and icon are
     * dereferenced without checks.
     */
    private fun tintMenuItems(menu: Menu, vararg ids: Int) {
        val color = Resource.getColor(this@MainActivity, R.color.menu_icon_color)

        for (id in ids) {
            menu.findItem(id).icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Syncing after restoration makes the toggle icon match whether the drawer is open.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle?.onConfigurationChanged(newConfig)
    }

    /**
     * Any item the toggle does not handle, such as the menu_text or menu_icon entries, opens the
     * contact dialog.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (mDrawerToggle!!.onOptionsItemSelected(item)) {
            return true
        }

        // handle toolbar click
        contactRep()

        return true
    }

    fun setBackListener(listener: () -> Boolean) {
        this.backListener = listener
    }

    override
    fun onBackPressed() {
        // the registered back listener can consume the event first
        if (backListener?.invoke() == true) {
            return
        }

        // Each replaceFragment adds one entry, so a count of one means only the first page is
        // left.
        val fragments = supportFragmentManager.backStackEntryCount

        logger.info("onBackPressed, back stack has $fragments fragments")

        if (fragments > 1) {
            supportFragmentManager.popBackStack()
        }
        else {
            // Rather than finishing, this brings up the home screen and leaves this activity and
            // its back stack in place.
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            
            startActivity(intent)
        }
    }

    /**
     * Inflates bar_menu and shows the app name and icon. setAgentInfo then overwrites the title
     * with the contact text and may swap in the agent photo.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu

        // Inflate the menu items for use in the action bar
        val inflater = menuInflater

        inflater.inflate(R.menu.bar_menu, menu)

        // set the title to the right, for contact agent
        val menuItem = menu.findItem(R.id.menu_text)

        // set the name of the app to the right, for contact agent
        menuItem.title = Resource.getString(this@MainActivity, R.string.app_name)

        // set icon in bar
        val menuIcon = menu.findItem(R.id.menu_icon)

        menuIcon.setIcon(Resource.getIcon(this@MainActivity))

        setAgentInfo()

        return true
    }

    fun setAgentInfo() {
        val settings = Settings(this@MainActivity)

        val menuItem = optionsMenu!!.findItem(R.id.menu_text)

        val repFullName = settings.repFullName

        menuItem.title = getString(R.string.contact_agent, repFullName)

        val menuIcon = optionsMenu!!.findItem(R.id.menu_icon)

        // The photo arrives through a callback. A null drawable keeps the current icon, and an
        // error falls back to the app icon.
        settings.getAgentPhoto(this@MainActivity, { drawable ->
            drawable?.let {
                menuIcon.setIcon(drawable)
            }
        },
            {
                exception -> logger.severe("Error downloading agent photo", exception)
                menuIcon.setIcon(R.mipmap.icon)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the in-app update request is handled here. Result codes other than the two below,
        // such as a cancelled flow, are ignored.
        if (requestCode == UPDATE_REQUEST_CODE) {
            val dialogUtils = DialogUtils.getInstance()

            when (resultCode) {
                RESULT_OK -> {
                    Toast.makeText(this, "Downloading update", Toast.LENGTH_SHORT).show()
                }

                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    logger.severe("Update flow failed! Result code: $resultCode")
                    dialogUtils.showDialog(this, R.string.error_app_update)
                }
            }
        }
    }

    @JvmOverloads
    fun replaceFragment(fragment : Fragment, arguments: Bundle? = null) {
        // When given, arguments replace any bundle already set on the fragment.
        if (arguments != null) {
            fragment.arguments = arguments
        }

        val transaction = supportFragmentManager.beginTransaction()

        logger.info("Replacing active fragment with a ${fragment.javaClass.name}")

        transaction.replace(R.id.frame_container, fragment)

        transaction.addToBackStack(fragment.javaClass.name)

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        try {
            // commitAllowingStateLoss lets navigation run even after onSaveInstanceState. An
            // IllegalStateException is swallowed, which leaves the current fragment on screen.
            transaction.commitAllowingStateLoss()
        }
        catch (e: IllegalStateException) {}
    }

    fun goHome() {
        replaceFragment(HomeView())
    }

    /**
     * Forwards the event to Analytics.
     */
    @JvmOverloads
    fun track(category : String, action : String, label : String? = null, value : Long? = null) {
        Analytics.track(category, action, label, value, this)
    }

    /**
     * To use the following methods, create a listener in the associated
     * widget and register it with registerClickListener. Always call
     * unregisterClickListener later, such as in the Activity's onPause,
     * to prevent keeping the view around after the user leaves its page
     * in the case of rotation, etc.
     */
    fun registerClickListener(listener: OnClickListener) {
        // Listeners stay registered until unregisterClickListener is called.
        clickListeners.add(listener)

        logger.info("After adding click listener, ${clickListeners.size} listeners registered")
    }

    fun unregisterClickListener(listener: OnClickListener) {
        clickListeners.remove(listener)
    }

    /**
     * Use a permission handler to request permissions. This method will
     * solicit permission and call the handler with a Boolean result.
     * This only works for permissions listed in the app manifest.
     *
     * @param permission permission to request
     * @param rationale message explaining why we need the permission
     * @param handler PermissionHandler which is called with result
     * after user explicitly grants or denies the permission
     */
    fun checkPermission(permission: String, rationale: String, handler: PermissionHandler) {
        // The handler is queued before the open check, so a handler arriving while a request is
        // open gets that request's result. Example: A with code 10 requests and B with code 20
        // arrives meanwhile; a grant for 10 gives A true and B false, and both are removed.
        permissionHandlers.add(handler)

        if (permissionDialogOpen) {
            //already open

            return
        }

        // Each request asks for exactly one permission.
        val permissionGroup = arrayOf(permission)

        val requestCode = handler.requestCode

        logger.info("Checking permission $permission")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Three outcomes: not granted with a rationale to show leads to a dialog whose button
            // makes the request; not granted otherwise requests directly; granted answers the
            // handlers at once with 0, which equals PackageManager.PERMISSION_GRANTED.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // show the permission dialog
                permissionDialogOpen = true

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    // Explain to the user why we need the permission

                    DialogUtils.getInstance().showDialog(this, "Permission request",
                            rationale,
                            KUtils.getDialogClickListener {
                                _, _ ->
                                ActivityCompat.requestPermissions(this,
                                        permissionGroup,
                                        requestCode)}
                    )

                    return
                }

                // No explanation needed, we can request the permission.

                logger.info("Permission has not been granted, " +
                        "requesting permission with code $requestCode")

                // request the permission, respond in onRequestPermissionResult()
                ActivityCompat.requestPermissions(this, permissionGroup, requestCode)

                return
            } else {
                logger.info("Permission has already been granted, or API " +
                        "level does not require run time permissions")

                // permission has been granted, simulate response from dialog
                // code 0 is true in permissionResult() handler
                handlePermissionResponse(requestCode, intArrayOf(0))

                return
            }
        }

        // Below API 23 permissions are granted at install time, so the same immediate answer is
        // given.
        logger.info("Permission has already been granted, or API " +
                "level does not require run time permissions")

        // permission has been granted, simulate response from dialog
        // code 0 is true in permissionResult() handler
        handlePermissionResponse(requestCode, intArrayOf(0))

        return
    }

    /**
     * A permission counts as granted when the parsed status equals 0, the value of
     * PERMISSION_GRANTED.
     */
    private fun isPermissionGranted(requestCode: Int,
                                    targetRequestCode: Int, status : IntArray) : Boolean {
        return parsePermissionResult(requestCode, targetRequestCode, status) == 0
    }

    /**
     * Returns the first status only for a matching request code and a non-empty array. Otherwise
     * it returns Int.MIN_VALUE, which never equals 0, so a mismatched code or an empty result
     * reads as denied.
     */
    private fun parsePermissionResult(requestCode: Int,
                                      targetRequestCode: Int, status : IntArray) : Int {

        if (requestCode == targetRequestCode && status.isNotEmpty()) {
            return status[0]
        }

        return Int.MIN_VALUE
    }

    private fun handlePermissionResponse(requestCode: Int,
                                         results: IntArray) {
        // Removing through the iterator lets the loop drop each handler while walking the list.
        val iterator = permissionHandlers.iterator()

        while (iterator.hasNext()) {
            val handler = iterator.next()

            handler.permissionResult(isPermissionGranted(requestCode,
                    handler.requestCode, results))

            // each handler is called once, then removed
            iterator.remove()
        }

        permissionDialogOpen = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Cleared here as well as inside handlePermissionResponse, so a new checkPermission can
        // open a request once this answer arrives.
        permissionDialogOpen = false

        logger.info("Got permission result for request $requestCode: ${if(permissions.isEmpty()) "null" else permissions[0]}")

        handlePermissionResponse(requestCode, grantResults)
    }

    /**
     * Any widget can register an onClick listener for a registerClickListener call.
     * Call this from a widget to fire the event to the specified listener.
     */
    fun onClick(view: View) {
        // Every registered listener sees every view routed through this method, so each listener
        // must check which view was clicked.
        logger.info("onClick, listener list has ${clickListeners.size} entries")

        for (listener in clickListeners) {
            listener.onClick(view)
        }
    }

    fun sendPdf(email: String) {
        val main = supportFragmentManager.findFragmentById(R.id.frame_container)

        // The call is forwarded only when an EstimateResultFragment is the current content;
        // otherwise it is ignored.
        if (main is EstimateResultFragment) {
            main.sendPdf(email)
        }
    }

    /**
     * Use this method to broadcast a message to all listeners.
     * Registered receivers should self register on resume
     * and unregister during pause.
     */
    private fun broadcastMessage(action: String, bundle: Bundle?) {
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        val intent = Intent(action)

        bundle?.let {
            intent.putExtras(it)
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)

        localBroadcastManager.sendBroadcast(intent)
    }

    private fun contactRep() =
        DialogUtils.getInstance().showDialogFragment(ContactDialog(), "contact_dialog", this)

    override fun promptForPasswordChange() {
        val settings = Settings(this)

        // Both username and password must be stored, since each is dereferenced with !!.
        val username = settings.username!!

        val password = settings.password!!

        DialogUtils.getInstance().promptForPasswordChange(username, password, this)
    }

    /**
     * Both outcomes only dismiss the progress dialog.
     */
    override fun passwordChangeFailure() {
        hideProgress()
    }

    override fun passwordChangeComplete(body: WebServiceBody) {
        hideProgress()
    }

    override
    fun passwordPromptSelection(ok: Boolean) {
    }

    /**
     * Caches the returned purchaser info before calling success, so a later isEntitlementOwned
     * call uses it.
     */
    fun purchaseSubscription(sku : Sku, success : () -> Unit, error : ((Exception) -> Unit)) =
        billingUtils.purchaseSubscription(this, sku, { info -> purchaserInfo = info; success() }, error)

    fun queryProduct(entitlementName: Entitlement,
                     offeringName: Offering, sku: Sku): SkuDetails? =
            billingUtils.queryProduct(entitlementName, offeringName, sku)

    fun isEntitlementOwned(entitlement: Entitlement) : Boolean =
        billingUtils.isEntitlementOwned(entitlement, purchaserInfo)

    fun areSubscriptionsSupported() = billingUtils.areSubscriptionsSupported()

    /**
     * Waits for billing readiness. On a timeout the request is dropped without calling the
     * listener.
     */
    fun purchaseProduct(sku: Sku, type : String, listener: ProductUpdateListener) {
        waitForBillingClient {
            timeout ->

            if (!timeout) {
                billingListener = listener
                billingUtils.purchase(sku, type, this)
            }
        }
    }

    fun consume(purchaseToken : String, listener: ProductUpdateListener) {
        waitForBillingClient {
            timeout ->

            if (!timeout) {
                billingListener = listener
                billingUtils.consumePurchase(purchaseToken)
            }
        }
    }

    fun queryConsumableProduct(sku : Sku, success : ((SkuDetails) -> Unit),
                               failure : ((Throwable) -> Unit)) {
        waitForBillingClient {
            timeout ->

            if (!timeout) {
                billingUtils.queryConsumableProduct(sku, success, failure)
            }
        }
    }

    /**
     * The callback argument is true on a timeout and false when billing can be used. The direct
     * path calls it with false at once.
     */
    private fun waitForBillingClient(billingReadyCallback: ((Boolean) -> Unit)) {
        if (billingUtils == null) {
            AsyncUtils.await(billingReady, 15, billingReadyCallback)
        }
        else {
            billingReadyCallback.invoke(false)
        }
    }

    /**
     * Forwarded only when a caller has registered a listener; otherwise the event is only logged.
     */
    override fun onConsumeFinished(token: String, result: Int) {
        logger.debug("Consumed purchase $token")

        if (null != billingListener) {
            billingListener!!.onConsumeFinished(token, result)
        }
    }

    /**
     * Purchases that arrive with no listener set are consumed here one by one. A null list does
     * nothing.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        if (null != billingListener) {
            billingListener!!.onPurchasesUpdated(purchases)
        }
        else {
            // didn't expect these purchase updates elsewhere, consume

            purchases?.let {
                for (purchase in purchases) {
                    billingUtils.consumePurchase(purchase.purchaseToken)
                }
            }
        }
    }

    companion object {
        val CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000
        /**
         * Action string for the local broadcast sent when the drawer closes. Receivers register
         * for this value.
         */
        val DRAWER_CLOSED = "drawer_closed"

        /**
         * Used by both startUpdateFlowForResult and onActivityResult, which must agree on this
         * value.
         */
        val UPDATE_REQUEST_CODE = 5545
    }
}
