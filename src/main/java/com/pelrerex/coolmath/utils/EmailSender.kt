package com.pelrerex.coolmath.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/**
 * Generates an email intent to send an email from the user with the prepared data
 */
class EmailSender
/**
 * @param context: the context used to start the email activity
 * @param addresses: the email addresses to send the email to
 * @param emailSubject: subject line
 * @param emailBody: email body
 */
(
        private val context: Context,
        private val addresses: Array<String>,
        private val emailSubject: String,
        private val emailBody: String
) {

    /**
     * Send the defined email message, falling back to an intent selector if needed.
     */
    fun sendEmail() {
        // The mailto data form is tried first; the selector form is used only if starting it
        // throws.
        sendWithIntentData()
    }

    /**
     * Send the defined email message using the SENDTO intent with a mailto URI as data.
     */
    private fun sendWithIntentData() {
        val intent = Intent(Intent.ACTION_SENDTO)
        // Addresses are comma-joined. For example, A and B with subject S and body T give
        // "mailto:A,B?subject=S&body=T", with S and T encoded.
        var data = "mailto:" + this.addresses.joinToString(",")
        data += "?subject=" + Uri.encode(this.emailSubject)
        data += "&body=" + Uri.encode(this.emailBody)
        intent.data = Uri.parse(data)
        // NEW_TASK is required when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            Log.d("EmailSender", "success with Intent Data")
        } catch (e: Exception) {
            Log.d("EmailSender", "Failed Intent Data, trying selector")
            sendWithIntentSelector()
        }

    }

    /**
     * Send the defined email message using the SEND intent with an intent selector,
     * shown in a chooser.
     */
    private fun sendWithIntentSelector() {
        // restricts the chooser to email clients
        val selectorIntent = Intent(Intent.ACTION_SENDTO)
        // A bare mailto selector limits the chooser to email apps, while the SEND intent carries
        // the content as extras.
        selectorIntent.data = Uri.parse("mailto:")

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, this.addresses)
        intent.putExtra(Intent.EXTRA_SUBJECT, this.emailSubject)
        intent.putExtra(Intent.EXTRA_TEXT, this.emailBody)
        intent.selector = selectorIntent

        try {
            val choiceIntent = Intent.createChooser(intent, "Email")
            choiceIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(choiceIntent)
            Log.d("EmailSender", "success with Intent Selector")
        } catch (ex: Exception) {
            // This is reached only when both attempts have failed.
            Toast.makeText(context, "No email clients installed.", Toast.LENGTH_SHORT).show()
        }

    }
}
