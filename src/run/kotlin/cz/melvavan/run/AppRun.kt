/*
 * Drives the app in Robolectric as a script rather than a test with assertions. run is a fixed
 * sequence: start the main activity, optionally log in, then the push, token and PDF steps. Each
 * step is read from a system property and skipped when absent. The waste branch replaces all of
 * that. shot renders the window, with any visible dialog centred on top, to a PNG under out. Each
 * step waits through AppDriver.waitUntil before its shot.
 */
package cz.melvavan.run

import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import cz.jalmevel.cityguide.fragment.waste.WasteYardDetailFragment
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.PushNotificationService
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.AppDriver
import cz.melvavan.FcmShadow
import cz.melvavan.MelvavanMainActivity
import cz.melvavan.PdfActivity
import cz.melvavan.R
import cz.melvavan.startWasteServer
import cz.melvavan.fragment.LoginFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app with Robolectric as its host and the stand-in tour server on 127.0.0.1, logs in
 * with the code given as -Drun.code (if any) and saves a PNG of the screen after each step into
 * -Drun.out (default target/run); then gives it a push message (-Drun.push) and a new messaging
 * token (-Drun.token), and -Drun.screen=pdf starts the tour's PDF (PdfActivity), if asked;
 * -Drun.screen=waste opens a waste yard's detail instead (see waste()):
 *
 *     mvn -B test -Dtest=AppRun -Drun.code=ABC123
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi", instrumentedPackages = ["com.google.firebase.messaging"], shadows = [FcmShadow::class])
class AppRun {

    /**
     * The output folder is created once, when the test instance is built.
     */
    private val out = File(System.getProperty("run.out") ?: "target/run").apply { mkdirs() }

    @Test
    fun run() {
        // The waste run returns straight away, so it never logs in or runs the push, token or PDF
        // steps.
        if (System.getProperty("run.screen") == "waste") return waste()
        // The value is discarded. The access only makes sure AppDriver.server is initialised
        // before the activity starts.
        AppDriver.server
        val activity = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup().get()
        AppDriver.waitUntil { AppDriver.screen(activity) != null }
        shot(activity, "1-start")
        val code = System.getProperty("run.code")
        // Stops after the first screenshot when no code is given or the first screen is not the
        // login screen.
        if (code.isNullOrBlank() || AppDriver.screen(activity) !is LoginFragment) return
        activity.findViewById<EditText>(R.id.loginEditText).setText(code)
        shot(activity, "2-code")
        activity.findViewById<View>(R.id.downloadButton).performClick()
        // the login ends on another screen or with a dialog
        AppDriver.waitUntil(60) {
            AppDriver.screen(activity) !is LoginFragment || ShadowDialog.getLatestDialog()?.isShowing == true
        }
        // A fixed pause, then waitUntil with an always-true condition, so work queued in the
        // meantime can run before the shot.
        Thread.sleep(1000)
        AppDriver.waitUntil { true }
        shot(activity, "3-after-login")
        push()
        token()
        // The PDF screen is built only when run.screen is "pdf", in a new activity of its own.
        if (System.getProperty("run.screen") != "pdf") return
        val pdf = Robolectric.buildActivity(PdfActivity::class.java).setup().get()
        // The PDF is treated as loaded once its progress bar is gone.
        AppDriver.waitUntil { pdf.findViewById<View>(R.id.progressBar)!!.visibility == View.GONE }
        shot(pdf, "4-pdf")
    }

    /** -Drun.push=title=...&body=...&guid=...: a push message as FCM hands it over; the screen its notification opens. */
    private fun push() {
        // Pairs are split at their first "=". "body=a=b" gives body to "a=b", and a pair with no
        // "=" maps the whole text to itself. A repeated key keeps its last value.
        val data = System.getProperty("run.push")?.split("&")?.associate { it.substringBefore("=") to it.substringAfter("=") } ?: return
        val service = Robolectric.setupService(PushNotificationService::class.java)
        // onMessageReceived runs on its own thread, and join waits for it to finish before the
        // notification is read.
        Thread { service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })) }.apply { start() }.join()
        // Takes the last notification posted, which is the one this message should have created.
        val notification = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications.last()
        println("AppRun: notification \"${shadowOf(notification).contentTitle}\": ${shadowOf(notification).contentText}")
        // Starts a new main activity with the intent the notification's content intent holds, as a
        // tap on it would.
        val opened = Robolectric.buildActivity(MelvavanMainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        Thread.sleep(1000)
        AppDriver.waitUntil { true }
        shot(opened, "4-push")
    }

    /** -Drun.token=TOKEN: FCM hands out a new token; the app syncs it with the notification server. */
    private fun token() {
        val token = System.getProperty("run.token") ?: return
        // The shadowed FCM reports the same token that onNewToken receives.
        FcmShadow.token = token
        AppDriver.network(true)
        Robolectric.setupService(PushNotificationService::class.java).onNewToken(token)
        // Done once the preferences show this token as synced.
        AppDriver.waitUntil { CityguidePrefs.syncInstanceIdToken == token }
        println("AppRun: token $token synced, device id ${CityguidePrefs.eIdToken}")
    }

    /**
     * -Drun.screen=waste: the yard detail of -Drun.yard (default plana) from the stand-in waste and
     * sign-in server, then the sign-in dialog, and the detail signed in as -Drun.name.
     */
    private fun waste() {
        startWasteServer()
        val activity = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup().get()
        // Opens the yard detail directly through the navigator, with no login.
        activity.navigator.navigate(WasteYardDetailFragment.newInstance(System.getProperty("run.yard") ?: "plana"))
        fun settle() {
            // The saving button's text stands in for the load state: it keeps the loading text
            // until the yard data arrives.
            AppDriver.waitUntil { activity.findViewById<TextView>(R.id.savingButton)?.text?.toString() != "Načítání…" }
            Thread.sleep(1000)
            AppDriver.waitUntil { true }
        }
        settle()
        shot(activity, "waste-1-yard")
        // Ends the run when the button is missing or disabled, so no sign-in is attempted.
        activity.findViewById<View>(R.id.savingButton)?.takeIf { it.isEnabled }?.performClick() ?: return
        AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.nameEditText)?.setText(System.getProperty("run.name") ?: "Jana Nováková")
        shot(activity, "waste-2-sign-in")
        // Confirms the dialog, then waits for it to close before the screen is settled again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.waitUntil { !dialog.isShowing }
        settle()
        shot(activity, "waste-3-signed-in")
    }

    /** The activity's window with a dialog shown over it drawn on top. */
    private fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File(out, "$name.png")
        // PNG is lossless, so the quality value 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppRun: ${file.absolutePath}")
    }
}
