package cz.melvavan.run

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.fragment.waste.WasteYardDetailFragment
import cz.melvavan.AppDriver
import cz.melvavan.MelvavanMainActivity
import cz.melvavan.R
import cz.melvavan.startWasteServer
import cz.melvavan.fragment.LoginFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app with Robolectric as its host and the stand-in tour server on 127.0.0.1, logs in
 * with the code given as -Drun.code (if any) and saves a PNG of the screen after each step into
 * -Drun.out (default target/run):
 *
 *     mvn -B test -Dtest=AppRun -Drun.code=ABC123
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppRun {

    private val out = File(System.getProperty("run.out") ?: "target/run").apply { mkdirs() }

    @Test
    fun run() {
        if (System.getProperty("run.screen") == "waste") return waste()
        AppDriver.server
        val activity = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup().get()
        AppDriver.waitUntil { AppDriver.screen(activity) != null }
        shot(activity, "1-start")
        val code = System.getProperty("run.code")
        if (code.isNullOrBlank() || AppDriver.screen(activity) !is LoginFragment) return
        activity.findViewById<EditText>(R.id.loginEditText).setText(code)
        shot(activity, "2-code")
        activity.findViewById<View>(R.id.downloadButton).performClick()
        // the login ends on another screen or with a dialog
        AppDriver.waitUntil(60) {
            AppDriver.screen(activity) !is LoginFragment || ShadowDialog.getLatestDialog()?.isShowing == true
        }
        Thread.sleep(1000)
        AppDriver.waitUntil { true }
        shot(activity, "3-after-login")
    }

    /**
     * -Drun.screen=waste: the yard detail of -Drun.yard (default plana) from the stand-in waste and
     * sign-in server, then the sign-in dialog, and the detail signed in as -Drun.name.
     */
    private fun waste() {
        startWasteServer()
        val activity = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup().get()
        activity.navigator.navigate(WasteYardDetailFragment.newInstance(System.getProperty("run.yard") ?: "plana"))
        fun settle() {
            AppDriver.waitUntil { activity.findViewById<TextView>(R.id.savingButton)?.text?.toString() != "Načítání…" }
            Thread.sleep(1000)
            AppDriver.waitUntil { true }
        }
        settle()
        shot(activity, "waste-1-yard")
        activity.findViewById<View>(R.id.savingButton)?.takeIf { it.isEnabled }?.performClick() ?: return
        AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.nameEditText)?.setText(System.getProperty("run.name") ?: "Jana Nováková")
        shot(activity, "waste-2-sign-in")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.waitUntil { !dialog.isShowing }
        settle()
        shot(activity, "waste-3-signed-in")
    }

    /** The activity's window with a dialog shown over it drawn on top. */
    private fun shot(activity: MelvavanMainActivity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppRun: ${file.absolutePath}")
    }
}
