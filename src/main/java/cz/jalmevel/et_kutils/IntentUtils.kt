/*
 * Builds intents for dialling, mail and the web, and starts intents without crashing when nothing
 * handles them.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object IntentUtils {
    /** Starts [intent]; when no app can handle it the user gets a toast instead of a crash. */
    fun startSafe(context: Context, intent: Intent) {
        // Outside an Activity, startActivity needs a new task or it throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Pro tuto akci není v zařízení žádná aplikace.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ACTION_DIAL only fills in the dialler; the user still places the call.
     */
    fun callPhoneNumber(number: String): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))

    /**
     * SENDTO with mailto: reaches only e-mail apps.
     */
    fun sendEmail(address: String): Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))

    fun browseURL(url: String, newTask: Boolean): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
