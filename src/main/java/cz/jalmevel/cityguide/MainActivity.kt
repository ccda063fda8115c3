/*
 * Hosts every screen in one container and owns the app chrome: the toolbar, the bottom navigation
 * and a progress overlay, which screens and the import switch through its public methods. On a
 * fresh start, not on recreation, it shows a notification's title and text, then opens the
 * dashboard and, if the launch intent carries one, the deep-linked item. Navigation is delegated
 * to NavigationController over the activity's fragment manager, and back presses go first to the
 * top BaseFragment. The import reports its progress through importerProgressListener and its end
 * through handleXmlError.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.IMPORT_OK
import cz.jalmevel.et_importer.ImporterProgressListener
import cz.jalmevel.et_kutils.getETColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The one activity: a toolbar, the screen container, a bottom navigation and a progress overlay.
 * A launch intent may carry a deep link (the DEEPLINK_* extras a push notification puts).
 */
open class MainActivity : AppCompatActivity() {

    /**
     * Open so that a subclass can supply its own navigator. Screens reach it through
     * BaseFragment.navigator.
     */
    open val navigator: NavigationController = NavigationController(supportFragmentManager, R.id.container)

    /** Set by the import: true once the tour data is in the database. */
    var isDbImpoted: Boolean = false

    /** Shows how far the import got; the overlay hides at the end. */
    val importerProgressListener = object : ImporterProgressListener {
        override fun onProgress(done: Int, total: Int) {
            // Posted to the UI thread because views may only be touched there.
            runOnUiThread {
                findViewById<ProgressBar>(R.id.mainProgressBar)?.apply {
                    // A total of 0 or less shows an indeterminate bar. With done=3 and total=10
                    // the bar shows 3 of 10 and the overlay stays; at done=10 the overlay hides.
                    isIndeterminate = total <= 0
                    max = total
                    progress = done
                }
                visibleProgressBar(done < total)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.mainToolbar))
        // Only on a fresh start: after recreation the fragment manager restores the screens, and
        // the dialog and deep link are not repeated.
        if (savedInstanceState == null) {
            showNotificationText(intent)
            initApp(
                intent.longExtra(DEEPLINK_ITEM_GUID),
                intent.getStringExtra(DEEPLINK_ITEM_URL),
                if (intent.hasExtra(DEEPLINK_ITEM_TYPE)) intent.getIntExtra(DEEPLINK_ITEM_TYPE, -1) else null,
                intent.getStringExtra(DEEPLINK_TICKET_ID),
                intent.getStringExtra(DEEPLINK_SURVEY_ID)
            )
        }
    }

    /**
     * Null when the key is absent, so a missing guid is told apart from a stored 0.
     */
    private fun Intent.longExtra(key: String): Long? = if (hasExtra(key)) getLongExtra(key, 0L) else null

    /** A notification without a target carries only its title and text: they are shown here. */
    private fun showNotificationText(intent: Intent) {
        val title = intent.getStringExtra(DEEPLINK_ITEM_TITLE)
        val body = intent.getStringExtra(DEEPLINK_ITEM_BODY)
        // Either the title or the text alone is enough to show the dialog.
        if (title == null && body == null) return
        AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton("OK", null).show()
    }

    /** Shows the dashboard and then the deep-linked item: by guid, else by URL. */
    open fun initApp(guid: Long?, url: String?, itemType: Int?, ticketId: String?, surveyId: String?) {
        // The dashboard is added only once. A detail pushed after it sits above it on the back
        // stack, so back returns to the dashboard.
        if (!navigator.isDashboardAdded()) initDashboard()
        // A guid of 0 or less counts as none, and the URL is tried instead.
        if (guid != null && guid > 0L) {
            navigateToDetail(guid)
        } else if (!url.isNullOrEmpty()) {
            navigateToDetail(url = url)
        }
    }

    fun initDashboard() {
        navigator.navigateToDashboard()
    }

    /**
     * The item with the guid, or the item with the URL; a URL that names no item is opened as a
     * section link. The item is looked up before navigating, so the detail opens in the same
     * step as a dashboard shown just before it, which then loads nothing until it comes back.
     */
    fun navigateToDetail(guid: Long? = null, url: String? = null) {
        if (guid != null) {
            // Only the guid is passed, and the detail screen loads the item itself.
            navigator.navigateToDetail(null, guid, null)
        } else if (url != null) {
            // Blocks the calling thread until the query on the IO dispatcher returns. Only the
            // first item with that URL is used.
            val item = runBlocking(Dispatchers.IO) { App.database.itemDao().loadByUrlsNoLiveData(url)?.firstOrNull() }
            if (item != null) navigator.navigateToDetail(item, sectionColor = null)
            else navigator.navigate(SectionBrief().apply { this.url = url })
        }
    }

    /**
     * Toolbar in the colour (0 = primary colour) with the title and, if asked, a back arrow (the
     * drawable [backIcon] in its place unless 0), drawn [transparent] over nothing, with a [subtitle].
     */
    fun showToolbar(color: Int = 0, title: String?, showBack: Boolean = true, backIcon: Int = 0, transparent: Boolean = false, subtitle: String? = null) {
        val toolbar = findViewById<Toolbar>(R.id.mainToolbar)
        toolbar.visibility = View.VISIBLE
        // 0 means no colour was given, so the primary colour is used.
        toolbar.setBackgroundColor(if (color != 0) color else getETColor(R.color.colorPrimary))
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
        // 0 keeps the current indicator.
        if (backIcon != 0) supportActionBar?.setHomeAsUpIndicator(backIcon)
        // Applied after the colour, so transparent overrides it.
        if (transparent) toolbar.setBackgroundColor(Color.TRANSPARENT)
        supportActionBar?.subtitle = subtitle
    }

    fun hideToolbar() {
        findViewById<Toolbar>(R.id.mainToolbar).visibility = View.GONE
    }

    /** The bottom navigation shows only when asked and when it has entries. */
    fun handleBottomNavigation(visible: Boolean) {
        val bottom = findViewById<BottomNavigationView>(R.id.mainBottomNavigation)
        // An empty menu hides the bar even when visible is true.
        bottom.visibility = if (visible && bottom.menu.size() > 0) View.VISIBLE else View.GONE
    }

    fun visibleProgressBar(visible: Boolean) {
        findViewById<FrameLayout>(R.id.mainProgressFrameLayout).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Called when an import ends: a non-zero code is an error and is shown. */
    fun handleXmlError(code: Int, msg: String?) {
        // The overlay hides at every end of the import, with or without an error.
        visibleProgressBar(false)
        // When msg is null, the message falls back to a text that includes the code.
        if (code != IMPORT_OK) {
            AlertDialog.Builder(this)
                .setTitle("Chyba")
                .setMessage(msg ?: "Data se nepodařilo stáhnout (chyba $code).")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /** The screen on top may take the back press first. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A top screen that is not a BaseFragment never intercepts the back press.
        if ((supportFragmentManager.findFragmentById(R.id.container) as? BaseFragment)?.onBackPressed() == true) return
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's back arrow acts like the back key, so the screen gets the same chance to
        // consume it.
        onBackPressed()
        return true
    }
}
