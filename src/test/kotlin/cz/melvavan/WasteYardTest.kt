/*
 * Drives the waste yard screens of the app's activity against a local WasteServer: the yard
 * detail, signing in and its expiry, and handing in waste with its QR code. startWasteServer
 * points the waste base URL and every sign-in address at that server, and signInWaste registers an
 * identity as the sign-in dialog does. Each test opens a yard through the navigator and then works
 * only through what is shown. shown searches the visible view tree of the showing dialog, or else
 * of the activity; tap climbs to the clickable ancestor; type fills an EditText by id. The server
 * starts once, lazily, and the stored identity is cleared before each test.
 */
package cz.melvavan

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.fragment.EshopProfilFragment
import cz.jalmevel.cityguide.fragment.waste.WasteSummaryFragment
import cz.jalmevel.cityguide.fragment.waste.WasteYardDetailFragment
import cz.jalmevel.cityguide.model.NiaJWTTokenRes
import cz.jalmevel.cityguide.repository.NiaSignIn
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.repository.await
import cz.melvavan.tourserver.WasteServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Starts the stand-in waste and sign-in server and points the waste server and the sign-in settings at it. */
fun startWasteServer(): String {
    val base = WasteServer().start()
    c.wasteBaseUrl = base
    // Every sign-in address points at the same server, one of them under its nia/ path.
    RC.nia = RC.Nia(base, base, "${base}nia/", base, "klic")
    return base
}

/** Signs the identity of the name in with the stand-in, as the sign-in dialog does. */
fun signInWaste(name: String) {
    // await runs the main looper until the request finishes; a registration without data fails the
    // test here.
    val registration = NiaSignIn.register(name).await().data!!
    NiaPrefs.niaJWTTokenRes = NiaJWTTokenRes(registration.token)
    NiaPrefs.setNiaRegRes(registration)
}

/** The waste yard screens, opened by WasteYardDetailFragment.newInstance in the app's activity (tall, so every row is laid out). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class WasteYardTest {

    companion object {
        /**
         * Lazy and in the companion, so the server starts once for all tests in the class, on the
         * first read of base.
         */
        val base by lazy { startWasteServer() }
    }

    private lateinit var activity: MelvavanMainActivity

    /** The identity outlives a test in this JVM (NiaPrefs keeps its prefs). */
    @Before
    fun signOut() = NiaPrefs.deleteAll()

    private fun open(yardId: String, text: String): ActivityController<MelvavanMainActivity> {
        // Read only to start the server before the activity reads the settings.
        base
        val controller = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup()
        activity = controller.get()
        activity.navigator.navigate(WasteYardDetailFragment.newInstance(yardId))
        waitFor(text)
        return controller
    }

    /**
     * While a dialog shows, lookups and taps go to its window instead of the activity's.
     */
    private fun root(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    /** The shown view with the text, or the shown view with the id. */
    private fun shown(text: String?, id: Int = 0, view: View = root()): View? = when {
        // A hidden view ends the search of its whole subtree, so texts on screens that are not
        // shown never match.
        !view.isShown -> null
        (text != null && view is TextView && view.text.toString().trim() == text) || (id != 0 && view.id == id) -> view
        // Depth first in child order; the first match wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(text, id, view.getChildAt(it)) }
        else -> null
    }

    private fun waitFor(text: String): View {
        waitUntil { shown(text) != null }
        // If the text never appears, !! fails the test with a NullPointerException.
        return shown(text)!!
    }

    private fun tap(text: String) {
        var view: View? = waitFor(text)
        // A text often sits inside a clickable row, so the tap goes to the nearest ancestor with a
        // click listener. If there is none, view ends null and !! fails.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        waitUntil { true }
    }

    private fun type(id: Int, text: String) {
        (shown(null, id) as EditText).setText(text)
        waitUntil { true }
    }

    /**
     * Looked up in the activity, not the dialog, so it reads the yard screen's button even while a
     * dialog shows.
     */
    private fun button() = activity.findViewById<TextView>(R.id.savingButton)

    /** The QR code's text, read back from the dialog's picture. */
    private fun qr(): String {
        waitUntil { shown(null, R.id.qrImageView) != null }
        val bitmap = ((shown(null, R.id.qrImageView) as ImageView).drawable as BitmapDrawable).bitmap
        // getPixels fills the ints row by row with stride width, the layout RGBLuminanceSource
        // takes; decode throws when no code is found.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun yardDetailShowsTheYardAndAnUnknownYardAnError() {
        open("plana", "Průmyslová 1204, Planá")
        listOf(
            "Sběrný dvůr Planá", "Sběrný dvůr přijímá odpad od občanů s trvalým pobytem v obci. Odpad přivezte roztříděný.",
            "Letní provoz (duben–říjen)", "8:00–12:00, 13:00–18:00", "zavřeno", "Technické služby Planá", "+420 374 123 456",
            "dvur@plana.example", "Odpad může odevzdat jen přihlášený uživatel. Přihlaste se prosím."
        ).forEach { waitFor(it) }
        // Not signed in, so the button offers sign-in.
        assertEquals("Přihlásit se", button().text.toString())
        tap("+420 374 123 456")
        // The dial intent's number has its spaces removed: "+420 374 123 456" becomes
        // "+420374123456".
        assertEquals("+420374123456", shadowOf(activity).nextStartedActivity.data?.schemeSpecificPart)
        val strip = activity.findViewById<LinearLayout>(R.id.slidesLayout)
        // The strip holds two photos; clicking the second opens the photo pager.
        assertEquals(2, strip.childCount)
        strip.getChildAt(1).performClick()
        waitUntil { screen(activity) is PhotoPagerFragment }

        // An unknown yard id shows the retry button and the error, with title and message on two
        // lines.
        open("nikde", "Zkusit znovu")
        waitFor("Sběrný dvůr nenalezen\nSběrný dvůr „nikde“ neexistuje.")
    }

    @Test
    fun signInOpensTheHandInAndAnExpiredTokenAsksToSignInAgain() {
        // Reading base starts the server and keeps its sign-in settings. They are then replaced by
        // empty ones, so signing in is refused with a toast.
        val settings = base.let { RC.nia }
        RC.nia = RC.Nia()
        open("plana", "Přihlásit se")
        tap("Přihlásit se")
        assertEquals("Přihlášení teď není k dispozici.", ShadowToast.getTextOfLatestToast())
        // With the settings restored, the same button opens the name dialog.
        RC.nia = settings
        tap("Přihlásit se")
        type(R.id.nameEditText, "Jana")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Signed in as Jana, the button turns to the hand-in action and is enabled.
        waitUntil { button().text.toString() == "Odevzdat odpad" && button().isEnabled }

        val menu = activity.findViewById<Toolbar>(R.id.mainToolbar).menu
        // The toolbar's first item opens the profile screen.
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        waitUntil { screen(activity) is EshopProfilFragment }
        waitFor("Přihlášen(a): Jana")
        // An invalid token is stored while on the profile. Back on the yard, the screen reports
        // the sign-in as expired and the stored registration is deleted.
        NiaPrefs.niaJWTTokenRes = NiaJWTTokenRes("neplatny")
        activity.onBackPressed()
        waitFor("Přihlášení vypršelo. Přihlaste se prosím znovu.")
        assertNull(NiaPrefs.getNiaRegRes())
        // Dismissing the dialog leaves the yard offering sign-in again.
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil { button().text.toString() == "Přihlásit se" }
    }

    @Test
    fun wasteIsHandedInWithItsQrCodeAndAFlowOfAnotherIdentityIsDropped() {
        base
        // Signed in before the yard opens, so its button offers hand-in at once.
        signInWaste("Petr")
        val controller = open("plana", "Odevzdat odpad")
        tap("Odevzdat odpad")
        tap("Objemný odpad")
        // An amount that is not a number leaves the save button disabled.
        type(R.id.amountEditText, "abc")
        assertEquals(false, button().isEnabled)
        type(R.id.amountEditText, "120")
        // back on the yard and in again: the amount chosen stays
        tap("Stavební suť")
        // Leaving the yard and entering again keeps the chosen 120 kg.
        activity.onBackPressed()
        tap("Odevzdat odpad")
        waitFor("120 kg")
        tap("Stavební suť")
        // A decimal comma is accepted, and the summary shows it back as 0,5 kg.
        type(R.id.amountEditText, "0,5")
        // Removes the bulky waste entry, which the summary then lacks.
        tap("Odebrat")
        tap("Pokračovat")

        // An empty plate is refused with a message.
        tap("Přidat vozidlo")
        waitFor("Zadejte registrační značku.")
        // Stored uppercased and without the space, as 1AB2345. 1AB-2345 is the same plate once the
        // hyphen is dropped, so it is refused as a duplicate.
        type(R.id.plateEditText, "1ab 2345")
        tap("Přidat vozidlo")
        type(R.id.plateEditText, "1AB-2345")
        tap("Přidat vozidlo")
        waitFor("Vozidlo s touto značkou už máte.")
        // Becomes 2C34567; it is added and then deleted from its own row, leaving 1AB2345
        // selected.
        type(R.id.plateEditText, "2c3 4567")
        tap("Přidat vozidlo")
        tap("1AB2345")
        (waitFor("2C34567").parent as ViewGroup).findViewById<View>(R.id.deleteButton).performClick()
        waitUntil { shown("2C34567") == null }
        tap("Pokračovat")

        listOf("Stavební suť", "0,5 kg", "1AB2345").forEach { waitFor(it) }
        assertNull(shown("Objemný odpad"))
        tap("Odeslat")
        // The QR code's text is the hand-in's id, and the summary screen shows the same one.
        val id = qr()
        tap("Zavřít")
        waitUntil { screen(activity) is WasteYardDetailFragment && button().text.toString() == "Odevzdání je připraveno" }
        tap("Odevzdání je připraveno")
        waitUntil { screen(activity) is WasteSummaryFragment }
        assertEquals(id, qr())
        tap("Zavřít")

        // Another identity signs in, and pausing and resuming the activity makes the yard check
        // again. Petr's prepared hand-in is dropped, so the new flow starts empty.
        signInWaste("Eva")
        controller.pause().resume()
        waitUntil { screen(activity) is WasteYardDetailFragment && button().text.toString() == "Odevzdat odpad" }
        tap("Odevzdat odpad")
        waitFor("Objemný odpad")
        assertNull(shown("0,5 kg"))
    }
}
