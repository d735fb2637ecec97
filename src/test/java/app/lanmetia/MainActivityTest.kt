/*
 * Shared Robolectric helpers for the activity tests, followed by tests of MainActivity's start-up,
 * offline handling, pull-to-refresh and load errors. The helpers turn the shadowed network off and
 * on, advance the main looper's clock, launch MainActivity, and read its WebView, last loaded URL
 * and overlay screens. launch and follow also push URLs into the shadow WebView's history, so that
 * canGoBack and back navigation in the tests see the pages that were loaded.
 */
package app.lanmetia

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Top-level, so the other test files in the package share these helpers. Each read asks
 * Robolectric for the current test's application.
 */
val app: Context get() = RuntimeEnvironment.getApplication()
/**
 * A getter, so each test reaches the connectivity service of its own application.
 */
private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/** Takes the network away; hands back what was there, for [goOnline]. */
fun goOffline(): NetworkInfo = connectivity.activeNetworkInfo!!.also { shadowOf(connectivity).setActiveNetworkInfo(null) }
/**
 * Counterpart of goOffline: makes the given info the active network again.
 */
fun goOnline(network: NetworkInfo) = shadowOf(connectivity).setActiveNetworkInfo(network)
/**
 * Runs the main looper's due tasks and moves its clock forward by millis. With the default of 0,
 * only tasks already due run, and delayed ones stay queued.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
/**
 * Runs the full create, start and resume sequence, then records any URL loaded during start-up in
 * the history. An offline start loads nothing, so the history stays empty.
 */
fun launch(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity =
    controller.setup().get().apply { lastUrl?.let { shadowOf(webview).pushEntryToHistory(it) } }

val MainActivity.webview: WebView get() = findViewById(R.id.webview)
/**
 * Null until the activity loads a URL, as the offline start test relies on.
 */
val MainActivity.lastUrl: String? get() = shadowOf(webview).lastLoadedUrl
/**
 * Checks only the container's own visibility, not that of its parents.
 */
fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
/**
 * Both fragment layouts use the id btnTry, so the search is limited to the given container to
 * reach the intended button.
 */
fun MainActivity.tapTry(container: Int) = findViewById<View>(container).findViewById<View>(R.id.btnTry).performClick()

/** A link tapped in the page: the WebView loads it itself (and keeps it in its history) unless MainActivity's client takes it. */
fun MainActivity.follow(url: String): Boolean = shadowOf(webview).webViewClient.shouldOverrideUrlLoading(webview, url)
    .also { if (!it) { webview.loadUrl(url); shadowOf(webview).pushEntryToHistory(url) } }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensSplashWhichOpensMainActivityThatLoadsTheMainAddress() {
        // The package's launcher intent must name ActivitySplash, and MainActivity is built from
        // the intent the splash starts, so the whole chain runs as a user's tap would run it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ActivitySplash::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(ActivitySplash::class.java, launch).setup().get()
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        val activity = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("MainActivity loaded ${activity.lastUrl}")
        assertEquals(App.MAIN_ADDRESS, activity.lastUrl)
        assertFalse(activity.shown(R.id.frmContainerNoNet))
        // After start-up, the most recent permission request is for posting notifications.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun offlineStartShowsNoInternetAndLoadsNothing() {
        goOffline()
        val activity = launch()
        // Offline, start-up loads no URL at all and shows the no-internet screen instead.
        assertNull(activity.lastUrl)
        assertTrue(activity.shown(R.id.frmContainerNoNet))
    }

    @Test
    fun noInternetTryAgainStaysOfflineAndReloadsOnceOnline() {
        val network = goOffline()
        val activity = launch()
        // A tap while still offline keeps the screen up for at least a second and never reloads
        // the page.
        activity.tapTry(R.id.frmContainerNoNet)
        idle(1000)
        assertTrue(activity.shown(R.id.frmContainerNoNet))
        assertEquals(0, shadowOf(activity.webview).reloadInvocations)

        // Once online, the screen is still shown 700 ms after the tap and gone by 800 ms, with
        // exactly one reload. The retry therefore waits between 700 and 800 ms.
        goOnline(network)
        activity.tapTry(R.id.frmContainerNoNet)
        idle(700)
        assertTrue(activity.shown(R.id.frmContainerNoNet))
        idle(100)
        assertFalse(activity.shown(R.id.frmContainerNoNet))
        assertEquals(1, shadowOf(activity.webview).reloadInvocations)
    }

    /** A pull: the spinner turns, and SwipeRefreshLayout tells its listener once the spinner settles (on a drawn frame). */
    private fun MainActivity.pull() {
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipe)
        swipe.isRefreshing = true
        // The listener field is private, so reflection reads it and calls onRefresh directly
        // instead of waiting for a drawn frame. getDeclaredField throws if the field has another
        // name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Runs any work the refresh posted to the main looper.
        idle()
    }

    @Test
    fun pullToRefreshLoadsTheMainAddressOnlineAndStopsWhenThePageFinishes() {
        val activity = launch()
        // Moves away from the main address first, so the pull must load the main address rather
        // than just reloading the current page.
        activity.follow("https://lanmetia.app/shop")
        activity.pull()
        assertEquals(App.MAIN_ADDRESS, activity.lastUrl)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The spinner keeps turning until the client reports that the page has finished.
        assertTrue(swipe.isRefreshing)
        shadowOf(activity.webview).webViewClient.onPageFinished(activity.webview, App.MAIN_ADDRESS)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun pullToRefreshOfflineShowsNoInternet() {
        val activity = launch()
        // The network drops after launch, so connectivity is checked at pull time, not only at
        // start-up.
        goOffline()
        activity.pull()
        assertTrue(activity.shown(R.id.frmContainerNoNet))
    }

    @Test
    fun siteDownPageClearsTheCacheAndItsTryAgainLoadsTheMainAddress() {
        val activity = launch()
        activity.follow("https://lanmetia.app/shop")
        val cached = File(activity.cacheDir, "page.html").apply { writeText("x"); setLastModified(1000) }
        // The client takes this URL itself (it returns true) instead of letting the WebView show
        // the server's default page.
        assertTrue(activity.follow("https://lanmetia.app/cgi-sys/defaultwebpage.cgi"))
        // The checks come after idle(), so the cache clearing and the error screen may happen in
        // work posted to the main looper.
        idle()
        assertFalse(cached.exists())
        assertTrue(activity.shown(R.id.frmContainerError))
        activity.tapTry(R.id.frmContainerError)
        // There is no idle() here, so the error screen's try-again must load the main address and
        // hide the screen straight away.
        assertEquals(App.MAIN_ADDRESS, activity.lastUrl)
        assertFalse(activity.shown(R.id.frmContainerError))
    }

    @Test
    fun loadErrorShowsTheErrorPageOnlineAndNoInternetOffline() {
        val activity = launch()
        val client = shadowOf(activity.webview).webViewClient
        // Online, a load error replaces the page with generated HTML that shows the code, the
        // description and the failing URL.
        client.onReceivedError(activity.webview, -2, "<lookup failed>", "https://lanmetia.app/a?b=1&c=2")
        val load = shadowOf(activity.webview).lastLoadData
        // The page is a data URL: unless it is base64, it ends at its first '#'
        val page = if (load.encoding == "base64") String(Base64.decode(load.data, 0)) else load.data.substringBefore('#')
        assertTrue(page.contains("#ffebee") && page.contains("</html>"))
        assertTrue(page.contains("-2"))
        // Angle brackets in the description must come out escaped, so they are shown as text.
        assertTrue(page.contains("&lt;lookup failed&gt;"))
        // The '&' in the query must appear as '&amp;'.
        assertTrue(page.contains("https://lanmetia.app/a?b=1&amp;c=2"))

        goOffline()
        // Offline, the same callback shows the no-internet screen instead, once the posted work
        // has run.
        client.onReceivedError(activity.webview, -2, "offline", App.MAIN_ADDRESS)
        idle()
        assertTrue(activity.shown(R.id.frmContainerNoNet))

        var cancelled = false
        // An SSL error is answered with cancel(). Passing null for the error shows that the
        // decision doesn't read it.
        client.onReceivedSslError(activity.webview, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }
}
