/*
 * Tests how MainActivity's WebView clients respond to what a page does: tapped links, JavaScript
 * alerts and confirms, file uploads, permission requests, the back button and recreation. Each
 * test assigns activity itself, and chrome reads the chrome client of whichever activity is
 * current. Request is a fake PermissionRequest that records whether it was granted or denied.
 * Tests can then answer the runtime permission prompt the activity raises and check how the page's
 * request ended.
 */
package app.lanmetia

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PageInteractionTest {
    /**
     * A getter, so it follows activity when activity is reassigned; reading it before the first
     * assignment throws.
     */
    private val chrome get() = shadowOf(activity.webview).webChromeClient
    private lateinit var activity: MainActivity

    /**
     * Returns its constructor arguments from getOrigin and getResources, and records grant and
     * deny, so a test sees exactly which resources were granted or that the request was refused.
     */
    private class Request(private val from: String, private vararg val wants: String) : PermissionRequest() {
        /**
         * Null until grant is called; any list, even an empty one, means the request was granted.
         */
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(*wants)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun appLinksOpenOutsideAndPageLinksStayInTheWebViewWhileOnline() {
        activity = launch()
        // Non-web schemes are taken by the client and opened with an ACTION_VIEW intent that
        // carries the same URI.
        for (link in listOf("tel:+982100000000", "whatsapp://send?phone=98912")) {
            assertTrue(activity.follow(link))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(link, opened.dataString)
        }
        // From here on, starting an activity that nothing resolves throws. No handler is
        // registered for this scheme, yet follow still returns true without failing the test, so
        // the missing handler is dealt with inside the client.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(activity.follow("tg://resolve?domain=lanmetia"))
        // Online, a web link is left to the WebView, which loads it.
        assertFalse(activity.follow("https://lanmetia.app/shop"))
        assertEquals("https://lanmetia.app/shop", activity.lastUrl)

        // Offline, even a web link is taken by the client, which shows the no-internet screen
        // instead of loading it.
        goOffline()
        assertTrue(activity.follow("https://lanmetia.app/cart"))
        idle()
        assertTrue(activity.shown(R.id.frmContainerNoNet))
    }

    @Test
    fun alertAndConfirmShowTheMessageWithDoneAndBack() {
        activity = launch()
        // Pairs each kind of dialog with the button it presses: the alert's positive "done" and
        // the confirm's negative "back".
        for ((confirm, button) in listOf(true to AlertDialog.BUTTON_POSITIVE, false to AlertDialog.BUTTON_NEGATIVE)) {
            var confirmed = false
            // The receiver runs when the dialog confirms or cancels the result; it.result is true
            // only after a confirm.
            val result = JsResult { confirmed = it.result }
            if (confirm) chrome.onJsAlert(activity.webview, App.MAIN_ADDRESS, "Saved", result)
            else chrome.onJsConfirm(activity.webview, App.MAIN_ADDRESS, "Delete?", result)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(if (confirm) "Saved" else "Delete?", shadowOf(dialog).message)
            assertEquals(if (confirm) "done" else "back", dialog.getButton(button).text)
            dialog.getButton(button).performClick()
            idle()
            // "done" on the alert confirms it, while "back" on the confirm cancels it, so the page
            // sees false.
            assertEquals(confirm, confirmed)
            assertEquals(!confirm, shadowOf(result).wasCancelled())
        }
    }

    @Test
    fun fileUploadOffersImagesAndTheCameraAndHandsBackThePickOrNothing() {
        // Registers a camera app for image capture, so the chooser has a capture intent to offer.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        activity = launch()
        val picked = Uri.parse("content://media/external/images/1")
        // Runs once with a picked image and once with a cancel that carries no data.
        for (result in listOf(Intent().setData(picked), null)) {
            // Starts as an empty array rather than null, so the later null check proves the
            // callback was really given null.
            var handedBack: Array<Uri?>? = arrayOf()
            chrome.onShowFileChooser(activity.webview, ValueCallback { handedBack = it }, null)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            // The chooser wraps a picker for any image type and lists a camera capture first among
            // its initial intents.
            assertEquals("image/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            val capture = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
            // The capture writes to a URI under this package's file provider authority.
            assertEquals("app.lanmetia.provider", capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
            // The result comes back under the chooser's own intent.
            shadowOf(activity).receiveResult(chooser.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
            // A cancel must hand back null, not an empty array, and a pick must hand back exactly
            // the one URI.
            if (result == null) assertNull(handedBack) else assertArrayEquals(arrayOf(picked), handedBack)
        }
    }

    @Test
    fun pagePermissionsAreDeniedElsewhereAndGrantedForMediaOnTheSite() {
        activity = launch()
        // Three cases: another origin, the site asking for audio, and the site asking for a
        // resource the client doesn't handle.
        val elsewhere = Request("https://other.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val audio = Request(App.MAIN_ADDRESS, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val unknown = Request(App.MAIN_ADDRESS, "android.webkit.resource.MIDI_SYSEX")
        // No permission answer is delivered in this test, so the site's audio request must be
        // granted straight away.
        for (request in listOf(elsewhere, audio, unknown)) chrome.onPermissionRequest(request)
        assertTrue(elsewhere.denied)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), audio.granted)
        // An unrecognised resource is denied, even when the site asks for it.
        assertTrue(unknown.denied)
    }

    @Test
    fun videoWaitsForTheCameraPermissionAndGeolocationForTheLocationPermission() {
        activity = launch()
        val camera = arrayOf(Manifest.permission.CAMERA)
        // Each round makes a new video request, which must stay open until the answer to the
        // camera prompt arrives under request code 100.
        for (answer in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            val video = Request(App.MAIN_ADDRESS, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            chrome.onPermissionRequest(video)
            assertArrayEquals(camera, shadowOf(activity).lastRequestedPermission.requestedPermissions)
            assertFalse(video.denied || video.granted != null)
            activity.onRequestPermissionsResult(100, camera, intArrayOf(answer))
            // A denial denies the page's request and a grant grants it; in each case exactly one
            // of the two happens.
            assertEquals(answer == PackageManager.PERMISSION_DENIED, video.denied)
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, video.granted != null)
        }
        // Geolocation asks for fine and coarse location, in that order.
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onPermissionRequest(Request(App.MAIN_ADDRESS, "geolocation"))
        assertArrayEquals(location, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // With both permissions held, a new geolocation request is granted at once, without any
        // prompt answer.
        shadowOf(activity.application).grantPermissions(*location)
        val geolocation = Request(App.MAIN_ADDRESS, "geolocation")
        chrome.onPermissionRequest(geolocation)
        assertEquals(listOf("geolocation"), geolocation.granted)
    }

    @Test
    fun backGoesBackInTheSiteAndTwicePressedOnTheMainAddressCloses() {
        activity = launch()
        activity.follow("https://lanmetia.app/shop")
        // With a page in the history, back goes back once in the WebView instead of closing the
        // activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webview).goBackInvocations)

        // A new activity whose only history entry is the main address.
        activity = launch()
        activity.onBackPressed()
        // The first back press on the main address only shows the exit snackbar.
        idle()
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.exit_title), snackbar.text.toString())
        // After 1600 ms the first press no longer counts. The next press starts over and only the
        // one after it closes the activity, so the window for the second press is shorter than
        // 1600 ms.
        idle(1600)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationBringsTheWebViewHistoryBack() {
        // recreate() saves and restores instance state on the same controller. The new WebView
        // must come back on the followed page with history behind it.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        launch(controller).follow("https://lanmetia.app/shop")
        activity = controller.recreate().get()
        assertTrue(activity.webview.canGoBack())
        assertEquals("https://lanmetia.app/shop", activity.webview.url)
    }
}
