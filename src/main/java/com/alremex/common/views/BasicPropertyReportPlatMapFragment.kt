/*
 * Report screen that shows the property's address and its plat map, which arrives as Base64 text
 * on the Property. handlePlatMap picks a path from mapType and mapEncoding: small PNG data is
 * decoded into a bitmap in the PhotoView, larger PNG data is handed to FileHelper to share as a
 * file, and other types or formats end in a dialog. The share button builds the same email report
 * as BasicPropertyReportFragment, using the property unwrapped in onCreateView.
 */
package com.alremex.common.views

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.chrisbanes.photoview.PhotoView
import com.alremex.common.models.Property
import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.FileHelper
import com.alremex.propertyforcecore.R

import org.parceler.Parcels

class BasicPropertyReportPlatMapFragment : BaseFragment(), View.OnClickListener {
    private var property: Property? = null
    /**
     * Upper bound, in decoded bytes, for showing the PNG inline; larger images are shared as a
     * file.
     */
    val MAX_SIZE = 90000

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.report_basic_plat_map, container, false)

        getMainActivity { activity -> activity.track("property_report", "plat_map") }

        // Throws without arguments; property is set here before handlePlatMap and before any share
        // click reads it.
        property = Parcels.unwrap<Property>(arguments!!.getParcelable("com.alremex.common.propertyData"))

        val view = rootView!!.findViewById<TextView>(R.id.address)
        val addressData = property!!.address
        val addressUtils = AddressUtils()
        view.text = addressUtils.formatAddress(addressData)

        handlePlatMap(property!!)

        return rootView
    }

    private fun handlePlatMap(property: Property) {
        val mapType = property.mapType

        getMainActivity { activity ->
            val dialogUtils = DialogUtils.getInstance()

            // Only exact matches of "DATA", "URL", "NONE" and "DISCARDED" are handled; any other
            // mapType, null included, shows nothing.
            if (mapType == "DATA") {
                if (property.mapData.isNullOrEmpty()) {
                    dialogUtils.showDialog(activity, "Map is not currently available.")
                } else {

                    // Decoding comes before the encoding check, so mapData.size is the decoded
                    // image size tested against MAX_SIZE.
                    val mapData = Base64.decode(property.mapData, Base64.DEFAULT)
                    val encoding = property.mapEncoding

                    // Any encoding other than exactly "PNG" falls to the else branch, whose dialog
                    // names it.
                    if (encoding == "PNG") {
                        logger.debug("Handling plat map image of " + mapData.size + " bytes")

                        // Example: 120000 decoded bytes exceeds 90000, so the file is shared;
                        // 50000 bytes is drawn inline.
                        if (mapData.size > MAX_SIZE) {
                            val helper = FileHelper()
                            // The file name comes from the street address.
                            val filename = "map_" + property.streetAddress + ".png"
                            // The Base64 string, not the decoded bytes, is passed on; the callback
                            // logs the error and shows a dialog.
                            helper.shareFile(property.mapData!!,
                                    filename,
                                    "image/png",
                                    "View map image",
                                    activity,
                                    { error ->
                                        logger.severe("Error displaying plat map", error)
                                        dialogUtils.showDialog(activity, "Error displaying plat map")
                                    })
                        } else {
                            val image = rootView!!.findViewById<PhotoView>(R.id.plat_map)

                            try {
                                // Exceptions from decoding or setting the bitmap are logged and
                                // reported by dialog rather than leaving the screen.
                                image.setImageBitmap(BitmapFactory.decodeByteArray(mapData, 0, mapData.size))
                            } catch (error: Exception) {
                                logger.severe("Error displaying plat map", error)
                                dialogUtils.showDialog(activity, "Error displaying plat map")
                            }

                        }
                    } else {
                        logger.severe("Attempt to load plat map in $encoding format")
                        dialogUtils.showDialog(activity, "This image format (" + encoding + ") is not currently supported.")
                    }
                }
            } else if (mapType == "URL") {
                logger.severe("Attempt to load URL type map - I thought that was obsolete")
                dialogUtils.showDialog(activity, "This map type is not currently supported.")
            } else if (mapType == "NONE") {
                dialogUtils.showDialog(activity, "Map is not currently available.")
            } else if (mapType == "DISCARDED") {
                dialogUtils.showDialog(activity, "A mobile map is not available for this property address.")
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id === R.id.shareBtn) {
            shareButtonClicked()
        }
    }

    private fun shareButtonClicked() {
        getMainActivity { activity ->
            activity.track("property_report", "share")

            // Logs and sends no email when property is missing; the share event was already
            // tracked above.
            if (property == null) {
                logger.severe("Attempt to send property email report with no property data")
            } else {

                val message = PropertyInfoDisplay
                        .buildEmailReport(property!!, activity, true)

                val mailMessage = EmailHelper.MailMessage(activity)
                val subject = resources.getString(R.string.property_report_subject)
                mailMessage.subject = String.format(subject,
                        AddressUtils.getInstance().formatAddress(property!!.address, true))
                mailMessage.body = message

                val chooserMessage = resources.getString(R.string.email_chooser_message_property)
                mailMessage.chooserMessage = chooserMessage

                EmailHelper(activity).sendEmail(mailMessage)
            }
        }
    }

}
