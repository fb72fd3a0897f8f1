/*
 * Emails a property's recorded document through a data-provider-specific request. The public
 * sendDocument stores the activity, property, transaction history and callbacks in fields, builds
 * a default subject, and shows SendDocumentDialog with a Callback. When the dialog finishes,
 * Callback reads those fields back and calls the private sendDocument, which picks a
 * DocumentGetter from Settings, shows progress and lets the getter build the JSON payload for
 * PropertyInfoService. The dialog must not report before the public call has filled the fields,
 * because Callback dereferences them with !!.
 */
package com.alremex.common.utils

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonObject
import com.alremex.common.models.Property
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceBody
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.common.views.SendDocumentDialog
import com.alremex.propertyforcecore.R

class PropertyDocumentSender() {

   /**
    * Written only by the public sendDocument and read later by Callback, so a second call before
    * the dialog ends replaces the pending request's values.
    */
   private var context:FragmentActivity? = null
   private var subject:String? = null
   private var property:Property? = null
   private var transHist:Property.TransactionHistory? = null
   private var callback: ((WebServiceResult<WebServiceBody>?)->Unit)? = null
   private var failure: ((err:Throwable)->Unit)? = null

   /**
    * Settings is checked in a fixed order: Black Knight, then CoreLogic, then DataTrace.
    */
   private fun sendDocument(context:FragmentActivity, property:Property, transHist:Property.TransactionHistory, email:String, subject:String, body:String,
                            callback:(WebServiceResult<WebServiceBody>?)->Unit, failure:(err:Throwable)->Unit) {

      var getter: DocumentGetter
      val settings = Settings(context)

      when {
         settings.isBlackKnight(context) -> {getter = BlackKnightDocumentGetter()}
         // Throws before the progress indicator is shown and before any request is made.
         settings.isCoreLogic(context) -> { throw IllegalStateException("CoreLogic documents not supported")}
         settings.isDataTrace(context) -> { getter = DataTraceDocumentGetter() }
         else -> {
            throw IllegalStateException("Unrecognized data provider ${Settings(context).dataProvider!!}")
         }
      }

      // Progress is shown only after a getter has been chosen, so the provider exceptions above
      // leave no progress indicator on screen.
      DialogUtils.getInstance().showProgress(context)
      getter.sendDocument(property, transHist, context, email, subject, body, callback, failure)
   }


   fun sendDocument(activity:FragmentActivity, property:Property, transHist:Property.TransactionHistory, callback:(WebServiceResult<WebServiceBody>?)->Unit, failure:(err:Throwable)->Unit) {

      this.property = property
      this.transHist = transHist
      this.context = activity
      this.callback = callback
      this.failure = failure

      // The format receives two arguments in this order: the document type, then the street
      // address.
      subject = String.format(activity.getString(R.string.document_email_subject), transHist.documentType, property.streetAddress)

      val dlg = SendDocumentDialog()
      val args = Bundle()
      args.putSerializable("callback", Callback())
      args.putString("subject", subject)
      dlg.setArguments(args)
      DialogUtils.getInstance().showDialogFragment(dlg, "document", activity)
   }


   private inner class Callback: SendDocumentDialog.DocumentCallback {

      override fun done(email: String, subject: String) {
         // The subject typed in the dialog is passed as the email subject, and the generated
         // subject text stored in the field is passed as the body.
         sendDocument(context!!, property!!, transHist!!, email, subject, this@PropertyDocumentSender.subject!!, callback!!, failure!!)
      }

      override fun canceled() {
         // Cancelling reports a null result through the success callback; failure is not called.
         callback!!(null)
      }
   }


   internal interface DocumentGetter {
      fun sendDocument(property:Property, transactionHistory: Property.TransactionHistory, activity:FragmentActivity, email:String, subject:String, body:String,
                       callback: (WebServiceResult<WebServiceBody>?)->Unit, failure:(err:Throwable)->Unit)
   }


   /**
    * Identifies the document by street address, city, state code and cmtIdentifier; documentNumber
    * must be non-null or the !! inside the service block throws.
    */
   internal inner class DataTraceDocumentGetter: DocumentGetter {

      override fun sendDocument(property:Property, transactionHistory: Property.TransactionHistory, activity: FragmentActivity, email:String, subject:String, body:String,
                                callback: (WebServiceResult<WebServiceBody>?) -> Unit, failure: (Throwable) -> Unit) {
         val streetAddr = property.streetAddress
         val city = property.city
         val state = property.state
         val documentNumber = transactionHistory.documentNumber
         var data = JsonObject()
         data.addProperty("streetAddress", streetAddr)
         data.addProperty("city", city)
         data.addProperty("stateCode", state)
         data.addProperty("cmtIdentifier", transactionHistory.cmtIdentifier)

         // The request is made inside the block given to getInstance, so it runs only when that
         // block is invoked with the service.
         PropertyInfoService.getInstance(activity) { pis: PropertyInfoService ->
            pis.sendDocument(documentNumber!!, email, subject, body, data, activity, callback, failure)
         }
      }
   }

   /**
    * Identifies the document by FIPS code, APN and recording date instead of by address.
    */
   internal inner class BlackKnightDocumentGetter: DocumentGetter {

      override fun sendDocument(property:Property, transactionHistory: Property.TransactionHistory, activity:FragmentActivity, email:String, subject:String, body:String,
                                callback: (WebServiceResult<WebServiceBody>?)->Unit, failure:(err:Throwable)->Unit) {

         val fips = property.fips
         val apn = property.apn
         val dateRecorded = transactionHistory.recordingDate
         val documentNumber = transactionHistory.documentNumber
         var data = JsonObject()
         data.addProperty("fips", fips)
         data.addProperty("apn", apn)
         data.addProperty("recDate", dateRecorded)
         PropertyInfoService.getInstance(activity) { pis: PropertyInfoService ->
            pis.sendDocument(documentNumber!!, email, subject, body, data, activity, callback, failure)
         }
      }
   }
}
