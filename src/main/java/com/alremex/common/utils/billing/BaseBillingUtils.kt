/*
 * Connects two purchase systems: the RevenueCat Purchases instance for entitlements and
 * subscription purchases, and a Google Play BillingClient for one-off in-app products. init must
 * run first and completes only after both the entitlement fetch and the billing connection have
 * finished, whether or not either failed. During init the SKU details of every offering are cached
 * for later synchronous lookup, and existing in-app purchases are reported to the update listener.
 * Every later BillingClient call goes through executeServiceRequest, which uses the shared
 * connected flag to run the call at once or after one reconnect attempt.
 */
package com.alremex.common.utils.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.MutableGeneric
import com.alremex.common.utils.logging.RemoteLogger
import com.revenuecat.purchases.Entitlement
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.MakePurchaseListener
import com.revenuecat.purchases.interfaces.ReceiveEntitlementsListener

import java.util.concurrent.CountDownLatch

/**
 * Wraps Google Play billing
 *
 *
 * The basic model used here is that a client of this class
 * will provide an update listener when created.
 *
 */
abstract class BaseBillingUtils(context: Context,
                                private val mProductUpdateListener: ProductUpdateListener) : PurchasesUpdatedListener {

    protected val logger = RemoteLogger.getLogger(context)

    private val purchases: Purchases
    /**
     * Keyed by SKU string. It is filled only by the entitlement fetch in init, and
     * purchaseSubscription can only buy SKUs found here.
     */
    private val subscriptionSkus: MutableMap<String, SkuDetails> = HashMap()
    /**
     * Stays null until the entitlement fetch succeeds, so queryProduct throws a
     * NullPointerException if it is called before then or after that fetch failed.
     */
    private var entitlements: Map<String, Entitlement>? = null

    /**
     * Assigned in init. Calling any billing method before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mBillingClient: BillingClient

    /**
     * Set to true only on a successful setup and cleared when the service disconnects.
     * executeServiceRequest reads it to decide whether to reconnect first.
     */
    private var mIsServiceConnected: Boolean = false
    /**
     * Holds the tokens with a consume call in flight. It is created on first use.
     */
    private var mTokensToBeConsumed: HashSet<String>? = null

    /**
     * Combines the error code's description and the error message, for example "<description>:
     * <message>".
     */
    private fun convert(error: PurchasesError) = RuntimeException("${error.code.description}: ${error.message}")

    init {
        purchases = Purchases.sharedInstance
    }

    /**
     * Interface definition for a callback to be invoked of billing-related
     * updates.
     */
    interface ProductUpdateListener {
        fun onPurchasesUpdated(purchases: List<Purchase>?)
        fun onConsumeFinished(token: String, result: Int)
    }

    /**
     * @param context the application or activity context
     * @param callback the callback to be executed with any error encountered during initialization (if null, initialization was successful)
     */
    open fun init(context: Context, callback: (Exception?) -> Unit) {
        // Released once by the entitlements fetch, on success or error, and once by the billing
        // setup, on success or error; the callback waits for both.
        val latch = CountDownLatch(2)
        // Holds a single error. If both branches fail, whichever writes last is the one passed to
        // the callback.
        val exception = MutableGeneric<Exception?>()

        purchases.getEntitlements(object : ReceiveEntitlementsListener {

            override fun onReceived(entitlementMap: Map<String, Entitlement>) {
                this@BaseBillingUtils.entitlements = entitlementMap
                //
                // Pre-fetch SKU details so that we can use them synchronously later on
                //
                for (entitlement in entitlementMap.values) {
                    // If the same SKU appears under several offerings, the last one visited
                    // replaces the earlier entry.
                    for (offering in entitlement.offerings.values) {
                        val skuDetails = offering.skuDetails
                        if (skuDetails != null) {
                            this@BaseBillingUtils.subscriptionSkus.put(skuDetails.sku, skuDetails)
                        }
                    }
                }

                latch.countDown()
            }

            override fun onError(error: PurchasesError) {
                exception.genericValue = convert(error)
                latch.countDown()
            }
        })

        //
        // Set up Google Play In-App Billing
        //
        this.mBillingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .build()

        // The client was built with this object as its listener, so results of the billing flows
        // started by purchase arrive in onPurchasesUpdated.
        logger.info("Starting service connection from init")
        startServiceConnection({
            logger.info("Billing client setup complete")

            // The connected flag is already true here, so the purchase query runs synchronously
            // and the listener sees existing purchases before the latch is released.
            consumePurchases()
            latch.countDown()

        }, {
            exception.genericValue = RuntimeException(it)
            latch.countDown()
        })

        // Gets null unless the entitlement or billing branch recorded an error.
        AsyncUtils.await(latch) {
            callback(exception.genericValue)
        }
    }

    /**
     * Checks if subscriptions are supported for current client.
     */
    fun areSubscriptionsSupported(): Boolean {
        val responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (responseCode != BillingClient.BillingResponse.OK) {
            logger.warning("areSubscriptionsSupported() got an error response: " + responseCode)
        }
        return responseCode == BillingClient.BillingResponse.OK
    }

    open fun purchaseSubscription(activity: Activity,
                                  sku: InAppProduct.Sku,
                                  success: (PurchaserInfo) -> Unit,
                                  err: (Exception) -> Unit ) {
        // An unknown SKU throws here, synchronously, instead of being reported through err.
        val skuDetails = this.subscriptionSkus[sku.getSku()] ?:
            throw IllegalStateException("Product ${sku.getSku()} not found")

        this.purchases.makePurchase(activity, skuDetails, object : MakePurchaseListener {
            override fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo) {
                success(purchaserInfo)
            }

            // userCancelled is ignored, so a cancellation reaches err as an ordinary converted
            // error.
            override fun onError(error: PurchasesError, userCancelled: Boolean?) {
                err(convert(error))
            }
        })
    }

    /**
     * Has no result callback: the outcome of the Google Play flow reaches the listener through
     * onPurchasesUpdated.
     */
    fun purchase(sku: InAppProduct.Sku,
                 billingType: String,
                 mActivity: Activity) {
        logger.debug("Purchasing a " + sku)

        this.executeServiceRequest {
            val flowParams = BillingFlowParams.newBuilder()
                    .setSku(sku.getSku())
                    .setType(billingType)
                    .build()

            logger.debug("Launching billing flow")
            mBillingClient.launchBillingFlow(mActivity, flowParams)
        }
    }

    private fun consumePurchases() {
        logger.debug("Consuming any outstanding purchases")
        // Nothing is consumed here. The owned in-app purchases are only handed to the listener,
        // and consumption happens only through consumePurchase.
        queryPurchases()
    }

    private fun queryPurchases() {
        this.executeServiceRequest {
            logger.debug("Querying purchases")

            // A synchronous query limited to INAPP products, so subscriptions are not reported.
            val purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
            logger.debug("Found ${purchasesResult.purchasesList.size} purchases to consume")
            onQueryPurchasesFinished(purchasesResult)
        }
    }

    private fun onQueryPurchasesFinished(result: Purchase.PurchasesResult) {
        // On a non-OK code the listener is not notified at all.
        if (result.responseCode != BillingClient.BillingResponse.OK) {
            logger.warning("Billing client was null or result code (${result.responseCode}) was bad - quitting")
            return
        }

        logger.debug("Query inventory was successful.")
        // Goes through the same path as fresh purchases, so the listener cannot tell query results
        // from new purchases.
        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.purchasesList)
    }

    fun consumePurchase(purchaseToken: String) {
        if (mProductUpdateListener == null) {
            throw IllegalStateException("Must set BillingUpdatesListener")
        }

        // Prevent duplicate consume requests
        if (mTokensToBeConsumed == null) {
            // If the token is already in flight, the call returns silently and no
            // onConsumeFinished is sent for the duplicate.
            mTokensToBeConsumed = HashSet<String>()
        } else if (mTokensToBeConsumed!!.contains(purchaseToken)) {
            return
        }

        mTokensToBeConsumed!!.add(purchaseToken)

        val consumeResponseListener = ConsumeResponseListener { responseCode, consumedToken ->
            mProductUpdateListener.onConsumeFinished(consumedToken, responseCode)
            // Removing the token after reporting allows the same token to be submitted again,
            // whatever the result was.
            mTokensToBeConsumed!!.remove(consumedToken)
        }

        this.executeServiceRequest {
            mBillingClient.consumeAsync(purchaseToken, consumeResponseListener)
        }
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // A null list is logged as 0 but passed on to the listener as null.
        logger.debug("onPurchasesUpdated with ${purchases?.size?.toString() ?: "0"} purchases")

        logger.debug("Notifying billing update listener")
        mProductUpdateListener.onPurchasesUpdated(purchases)
    }

    private fun executeServiceRequest(runnable: () -> Unit) {
        if (mIsServiceConnected) {
            // Only one reconnect is attempted per call. If it fails, the runnable is dropped and
            // only logged, so callbacks inside it, such as those of queryConsumableProduct, are
            // never invoked.
            runnable()
        } else {
            // If billing service was disconnected, try to reconnect 1 time.
            startServiceConnection(runnable) {
                logger.severe("Unable to start billing: " + it)
            }
        }
    }

    open fun queryProduct(entitlement: InAppProduct.Entitlement,
                          offering: InAppProduct.Offering,
                          sku: InAppProduct.Sku): SkuDetails? {
        // Returns null only when the entitlement or offering name is missing. A SKU mismatch
        // throws IllegalStateException through check instead.
        val entitlementInfo = entitlements!![entitlement.nm]
        if (entitlementInfo != null) {
            val offeringInfo = entitlementInfo.offerings[offering.nm]
            if (offeringInfo != null) {
                val skuDetails = offeringInfo.component2()!!

                check(skuDetails.sku == sku.getSku()) { "Expected SKU $sku does not match actual value ${skuDetails.sku}" }

                return skuDetails
            }
        }

        return null
    }

    fun queryConsumableProduct(sku: InAppProduct.Sku,
                          success: (SkuDetails) -> Unit,
                          failure: (Throwable) -> Unit) {
        executeServiceRequest {
            val skuList = mutableListOf(sku.getSku())

            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

            mBillingClient.querySkuDetailsAsync(params.build()) { responseCode, skuDetailsList ->
                // Process the result.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Exactly one match is required, so zero or several results go to failure.
                    if (skuDetailsList!!.size != 1) {
                        failure(IllegalStateException("Found ${skuDetailsList.size} products for SKU $sku"))
                    } else {
                        success(skuDetailsList[0])
                    }

                } else {
                    // The numeric code is turned into its constant name, such as "OK", for the
                    // message.
                    failure(Exception("Billing query failed: " + getResponseCodeName(responseCode)))
                }
            }
        }
    }

    companion object {

        fun getResponseCodeName(code: Int): String {
            // Reflectively scans the static fields of BillingResponse and returns the name of the
            // first field whose value equals code. A code that matches no field yields "Unknown".
            val fields = BillingClient.BillingResponse::class.java.declaredFields

            try {
                for (field in fields) {
                    val value = field.get(null) as Int

                    if (code == value) {
                        return field.name
                    }
                }
            } catch (exc: IllegalAccessException) {
                exc.printStackTrace()
            }

            return "Unknown"
        }
    }

    open fun isEntitlementOwned(entitlement: InAppProduct.Entitlement, purchaserInfo: PurchaserInfo?): Boolean {
        if (purchaserInfo == null) {
            logger.warning("No purchaser information available to determine whether product $entitlement is owned")
            return false
        }

        // Ownership means the entitlement name is a key in the active entitlements map. A null
        // purchaserInfo counts as not owned.
        val isOwned = purchaserInfo.entitlements.active.containsKey(entitlement.nm)
        logger.info("Product $entitlement is currently owned: $isOwned")

        return isOwned
    }

    private fun startServiceConnection(executeOnSuccess: (() -> Unit)?,
                                       errorHandler: (String) -> Unit) {
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    logger.info("Billing setup successful")
                    // The flag is set before executeOnSuccess runs, so service requests made
                    // inside it execute immediately instead of reconnecting again.
                    mIsServiceConnected = true
                    executeOnSuccess?.invoke()
                } else {
                    val responseCodeName = getResponseCodeName(billingResponseCode)
                    logger.warning("Billing setup reported code $responseCodeName")
                    errorHandler(responseCodeName)
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only clears the flag. Reconnection happens lazily on the next
                // executeServiceRequest.
                mIsServiceConnected = false
            }
        })
    }
}
