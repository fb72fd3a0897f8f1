/*
 * Composes outgoing mail in two ways: by handing a message to an Android share chooser, or by
 * sending it directly through Amazon SES on a background task. MailMessage collects recipients,
 * text and attachments. sendEmail(MailMessage) picks a single- or multi-attachment send intent,
 * appends a signature block from Settings and a footer to the body, then launches the chooser. The
 * convenience overloads build a MailMessage and route into that same method. sendEmailInBackground
 * runs EmailTask, which creates one SES client shared through the companion object and reports the
 * outcome to the success or failure callback once the task finishes.
 */
package com.alremex.common.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient
import com.amazonaws.services.simpleemail.model.Body
import com.amazonaws.services.simpleemail.model.Content
import com.amazonaws.services.simpleemail.model.Destination
import com.amazonaws.services.simpleemail.model.Message
import com.amazonaws.services.simpleemail.model.SendEmailRequest
import com.alremex.common.Resource
import com.alremex.propertyforcecore.R
import java.io.File
import java.lang.ref.WeakReference
import java.util.Arrays

class EmailHelper(private val context: Context) {

    fun validEmail(email: String): Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Holds one outgoing message; attachments can be given either as names relative to the app's
     * files directory or as File objects, and sendEmail checks the names first. setAddress, setCc
     * and setBcc each replace any earlier recipient array with a single entry.
     */
    class MailMessage(context: Context) {
        var address: Array<String>? = null
        var cc: Array<String>? = null
            internal set
        var bcc: Array<String>? = null
            internal set

        var subject: CharSequence? = null
        var postSigBody: CharSequence? = null
        var body: CharSequence = ""

        val mimeType = "text/plain"
        var chooserMessage: CharSequence = context.resources.getString(R.string.email_chooser_message_default)
        internal var attachmentFileNames: ArrayList<String>? = null
        internal var attachments: ArrayList<File>? = null

        fun setAddress(addr: String) {
            address = arrayOf(addr)
        }

        fun setCc(addr: String) {
            cc = arrayOf(addr)
        }

        fun setBcc(addr: String) {
            bcc = arrayOf(addr)
        }

        /**
         * Creates the name list only on first use, so a message with no added attachment keeps it
         * null and sendEmail falls back to a plain ACTION_SEND intent.
         */
        fun addAttachment(filename: String) {
            if (attachmentFileNames == null) {
                attachmentFileNames = ArrayList()
            }
            attachmentFileNames!!.add(filename)
        }
    }

    /**
     * Sets no recipient, so the user enters the address in the chosen mail app; the attachment
     * name is later resolved against context.filesDir.
     */
    fun sendEmail(subject: String, attachment: String, context: Context) {
        val mail = MailMessage(context)
        mail.attachmentFileNames = arrayListOf(attachment)
        mail.subject = subject

        sendEmail(mail)
    }

    fun sendEmail(to: String, subject: String, body: String, context: Context) {
        val mail = MailMessage(context)
        mail.address = arrayOf<String>(to)
        mail.subject = subject
        mail.body = body

        sendEmail(mail)
    }

    /**
     * Mutates message.body in place, so sending the same MailMessage twice appends the signature
     * and footer twice.
     */
    fun sendEmail(message: MailMessage) {
        val settings = Settings(context)
        var i: Intent? = null

        if (message.attachmentFileNames == null && message.attachments == null) {
            i = Intent(Intent.ACTION_SEND)
        } else {
            var multiple: Boolean = false
            var names: Boolean
            if (message.attachmentFileNames != null) {
                // Names take precedence: when both lists are set only attachmentFileNames decides
                // the count, e.g. one name plus three Files yields a single-attachment intent.
                multiple = if (message.attachmentFileNames!!.size > 1) true else false
                names = true
            } else {
                multiple = if (message.attachments!!.size > 1) true else false
                names = false
            }

            if (multiple) {
                i = attachMultiple(message)
            } else {
                i = attachSingle(message, names)
            }
        }

        // Body is followed by the agent's signature, an optional post-signature section and the app footer
        val footerTemplate = context.resources.getString(R.string.email_footer)
        // Signature lines come from Settings in the order name, email, phone, company, each ending
        // with a newline.
        var sigBlock = "${settings.agentName}\n${settings.agentEmail}\n${settings.agentPhone}\n${settings.agentCompany}\n"
        // The footer string resource receives the app name as its format argument.
        val footer = String.format(footerTemplate, Resource.getString(context, R.string.app_name))
        message.body = message.body.toString() + "\n\n" + sigBlock

        if (message.postSigBody != null) {
            // Separates the post-signature text from the signature with a blank line, a dashed
            // rule and another blank line.
            sigBlock = "\n" + "\n" + ("------------------------------------") + "\n" + "\n"
            message.body = message.body.toString() + sigBlock + message.postSigBody.toString()
        }

        message.body = message.body.toString() + "\n\n" + footer

        i!!.putExtra(Intent.EXTRA_TEXT, message.body as CharSequence)
        i!!.type = message.mimeType
        i!!.putExtra(Intent.EXTRA_SUBJECT, message.subject)

        if (message.address != null)
            i.putExtra(Intent.EXTRA_EMAIL, message.address)
        if (message.cc != null)
            i.putExtra(Intent.EXTRA_CC, message.cc)
        if (message.bcc != null)
            i.putExtra(Intent.EXTRA_BCC, message.bcc)

        // The chooser lets the user pick the mail app; its title defaults to the
        // email_chooser_message_default string unless the caller changed chooserMessage.
        context.startActivity(Intent.createChooser(i, message.chooserMessage))
    }

    /**
     * names selects which list to read; only element 0 is used, which matches the
     * single-attachment case chosen in sendEmail.
     */
    private fun attachSingle(message: MailMessage, names: Boolean): Intent {
        var filePath = ""
        var fileUri: Uri? = null
        val file: File

        if (names) {
            filePath = message.attachmentFileNames!![0]
            file = File(context.filesDir, filePath)
            Log.d("EmailHelper", "Looking for file in directory ${file.path}")
        } else {
            file = message.attachments!![0]
        }


        // FileHelper converts the file to a Uri that the receiving app opens under the read
        // permission flag set below.
        fileUri = FileHelper().getUri(file, context)

        val i = Intent(Intent.ACTION_SEND)
        i.putExtra(Intent.EXTRA_STREAM, fileUri as Parcelable)
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        return i
    }

    private fun attachMultiple(message: MailMessage): Intent {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val uris = arrayListOf<Uri>()
        var fileUri: Uri?

        if (message.attachmentFileNames != null) {
            // Replaces any existing attachments list with Files built from the names, so given
            // names win over given Files, and the message keeps this rebuilt list afterwards.
            message.attachments = arrayListOf<File>()
            var filePath = ""
            for (file in message.attachmentFileNames!!) {
                filePath = file
                message.attachments!!.add(File(context.filesDir, filePath))
            }
        }
        val fileHelper = FileHelper()
        for (file in message.attachments!!) {
            fileUri = fileHelper.getUri(file, context)
            uris.add(fileUri)
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        return intent
    }

    companion object {
        /**
         * Shared by every EmailTask and created only on the first send; later sends reuse the same
         * client, credentials and region.
         */
        private var service : AmazonSimpleEmailService? = null

        private class EmailTask constructor(ctx:Context,
                                            private val subject:String,
                                            private val body : String,
                                            private val success:()->Unit,
                                            private val failure:(Throwable)->Unit):
                AsyncTask<String, Void, Exception>() {

            /**
             * Holds the context weakly so a pending task does not keep an activity alive; if the
             * context has been collected, the task reports an IllegalStateException instead.
             */
            private val ref = WeakReference(ctx)

            /**
             * Returns the failure rather than throwing, so onPostExecute can route it to the
             * callback; null means the send request returned normally. The sender is the
             * support_address resource, and every vararg address becomes a To recipient.
             */
            override fun doInBackground(vararg addresses : String) : Exception? {
                val context = ref.get()
                if(context != null) {
                    val from = context.resources.getString(R.string.support_address)
                    try {
                        if (service == null) {

                            val provider = AppUtils.getInstance(context).getCredentialsProvider(context)

                            service = AmazonSimpleEmailServiceClient(provider)
                            service!!.setRegion(Region.getRegion(Regions.US_WEST_2))
                        }

                        val d = Destination(Arrays.asList(*addresses))
                        val subj = Content(subject)
                        val b = Body(Content(body))
                        val msg = Message(subj, b)

                        service!!.sendEmail(SendEmailRequest(from, d, msg))
                        return null
                    } catch (e:Exception) {
                        return e
                    }
                }
                else
                    return IllegalStateException("Context is not available")
            }

            override fun onPostExecute(e:Exception?) {
                if(e == null)
                    success()
                else
                    failure(e)
            }
        }

        /**
         * Returns false for empty input; otherwise the whole text is matched as one address, so a
         * comma-separated list of addresses fails the check.
         */
        fun isValidEmail(target: CharSequence): Boolean {
            if (TextUtils.isEmpty(target)) {
                return false
            } else {
                val addresses = arrayOf(target.toString())
                for(a in addresses) {
                    if (!android.util.Patterns.EMAIL_ADDRESS.matcher(a).matches())
                        return false
                }
                return true
            }
        }
    }

    /**
     * Exactly one of success or failure runs after the send attempt completes.
     */
    fun sendEmailInBackground(success:()->Unit, failure:(Throwable)->Unit, subject:String, body:String, vararg toAddress : String) {
        EmailTask(context, subject, body, success, failure).execute(*toAddress)
    }
}
