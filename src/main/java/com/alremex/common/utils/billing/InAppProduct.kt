/*
 * Models purchasable in-app products. Each subclass picks an entitlement, an offering and a SKU,
 * and the base class uses them to ask the hosting MainActivity for the product's price or whether
 * the entitlement is owned. FarmSubscription maps these to the monthly VIP subscription and drives
 * the purchase flow. It shows a confirmation dialog, then calls activity.purchaseSubscription,
 * whose success or error callback hides progress and reports through PurchaseResult. The logger is
 * only assigned inside promptForPurchase, so the dialog callbacks depend on that call having run
 * first.
 */
package com.alremex.common.utils.billing

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.KUtils
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

abstract class InAppProduct {

	enum class Entitlement(internal val nm:String) {
		VIP("vip")
	}

	enum class Sku(private val sku:String) {
		SUBSCRIPTION_VIP_MONTHLY("com.alremex.vip.monthly"),
		FARM_REPORT("report.farm");

		fun getSku():String {
			return sku
		}
	}

	enum class Offering(internal val nm:String) {
		MONTHLY("monthly");
	}

	internal var logger: RemoteLogger? = null


	@Throws(Exception::class)
	fun getPrice(activity: MainActivity):String {

		// The three abstract getters select the product, and a null lookup result becomes an
		// exception rather than a null price.
		val product = activity.queryProduct(getEntitlement(), getOffering(), getSku())
		if (product == null)
			throw Exception("Product ${getSku()} not found")

		var price:String? = product.price

		// Only subscriptions get a period suffix: a price of "$0.99" becomes "$0.99 per " followed
		// by whatever translatePeriod returns for the product's period.
		if (product.type == "subs") {
			price += " per ${AppUtils.getInstance(activity).translatePeriod(product.subscriptionPeriod)}"
		}

		if (price == null)
			throw Exception("Cannot find price for SKU ${getSku()}")

		return price
	}

	fun userHasEntitlement(activity: MainActivity):Boolean {
		return activity.isEntitlementOwned(getEntitlement())
	}

	protected abstract fun getEntitlement():Entitlement
	protected abstract fun getOffering():Offering
	internal abstract fun getSku():Sku

	abstract fun promptForPurchase(activity: MainActivity, callback: PurchaseResult)

	class FarmSubscription:InAppProduct {

		companion object {
			val FARM_SUB_PRICE = "\$0.99 per month"
			val FARM_REPORT_FREE_LIMIT = 2
		}

		private var prompt:String? = null

		constructor():super() {}

		constructor(text:String):super() {
			this.prompt = text
		}

		public override fun getSku():Sku {
			return Sku.SUBSCRIPTION_VIP_MONTHLY
		}

		public override fun getOffering():Offering {
			return Offering.MONTHLY
		}

		public override fun getEntitlement():Entitlement {
			return Entitlement.VIP
		}

		override fun promptForPurchase(activity: MainActivity, callback:PurchaseResult) {

			logger = RemoteLogger.Instance.getLogger(activity)

			val dialogUtils = DialogUtils.getInstance()

			// Without subscription support, only an informational dialog is shown and none of the
			// callback methods is called.
			if (activity.areSubscriptionsSupported()) {
				dialogUtils.showDialog(activity,
					activity.getString(R.string.subscription_required), prompt,
					KUtils.getDialogClickListener({ dialog, _ ->

						dialog.dismiss()

						activity.purchaseSubscription(
							getSku(),
							{
								try {
									activity.hideProgress()
								} catch (e:IllegalStateException) {
									// usually just means that activity isn't there, so no need to take action
								}

								callback.purchased()
							},
							{ error ->

								try {
									activity.hideProgress()
								} catch (e:IllegalStateException) {
									// usually just means that activity isn't there, so no need to take action
								}

								logger!!.severe("Billing error")
								callback.error("Billing error: ${error.message}")
							}
						)

					}),
					KUtils.getDialogClickListener({ dialog, _ ->

						logger!!.info("User clicked cancel button")

						callback.canceled()

					}),
					android.R.string.ok,
					android.R.string.cancel,
					false)
			} else {
				dialogUtils.showDialog(activity, "Subscriptions are not supported on this device")
			}
		}
	}

	/**
	 * The listener given to promptForPurchase; error receives the billing message prefixed with
	 * "Billing error: ".
	 */
	interface PurchaseResult {
		fun purchased()
		fun canceled()
		fun error(message:String)
	}
}
