/*
 * Drives the object that MainActivity registers on its WebView under the name "app", calling each
 * method as the page would. Each test then checks the result: javascript: URLs loaded back into
 * the page, runtime permission requests, the screens shown and the values saved. Every test starts
 * with a freshly launched activity and the network left online by the shared helpers.
 */
package app.lanmetia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
class JavaScriptBridgeTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test gets its own
     * activity.
     */
    private val activity = launch()
    /**
     * If the object registered as "app" has another type, this cast fails and so does every test.
     */
    private val bridge = shadowOf(activity.webview).getJavascriptInterface("app") as WebViewJavaScriptInterfaceForCache
    private val camera = arrayOf(Manifest.permission.CAMERA)

    /**
     * Delivers a single camera answer under request code 1, the code the request test expects the
     * bridge to use.
     */
    private fun answerCamera(result: Int) = activity.onRequestPermissionsResult(1, camera, intArrayOf(result))

    @Test
    fun versionIsHandedToThePage() {
        bridge.get_android_version()
        assertEquals("javascript: set_android_version('1.0')", activity.lastUrl)
        // Also requires the WebView to refuse insecure content on secure pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webview.settings.mixedContentMode)
    }

    @Test
    fun cameraRequestAsksForThePermissionAndPassesOnTheAnswer() {
        bridge.req_camera()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // While the rationale can still be shown, a denial reports '0' and opens no settings
        // screen. Once it can't, a denial reports '-1' and opens this package's details screen.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        answerCamera(PackageManager.PERMISSION_DENIED)
        assertEquals("javascript: req_camera_res('0')", activity.lastUrl)
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).peekNextStartedActivity().action)

        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        answerCamera(PackageManager.PERMISSION_DENIED)
        assertEquals("javascript: req_camera_res('-1')", activity.lastUrl)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:app.lanmetia", settings.dataString)

        // A grant reports '1' whatever the rationale setting is.
        answerCamera(PackageManager.PERMISSION_GRANTED)
        assertEquals("javascript: req_camera_res('1')", activity.lastUrl)
    }

    @Test
    fun cameraRequestWithThePermissionHeldAnswersAtOnce() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        bridge.req_camera()
        assertEquals("javascript: req_camera_res('1')", activity.lastUrl)
        // The latest request is the one made at launch, and it must not list the camera.
        assertFalse(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun cameraCheckAnswersAsThePermissionStands() {
        // check_camera only reports the current state, through the same req_camera_res function
        // that a request uses.
        bridge.check_camera()
        assertEquals("javascript: req_camera_res('0')", activity.lastUrl)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        bridge.check_camera()
        assertEquals("javascript: req_camera_res('1')", activity.lastUrl)
    }

    @Test
    fun noInternetFromThePageShowsTheScreen() {
        val call = FutureTask { bridge.no_internet() } // a WebView calls its bridge on its own thread
        Thread(call).apply { start(); join() }
        // get() rethrows here any exception raised on the worker thread, so a crash there fails
        // the test.
        call.get()
        // The screen appears only after the main looper runs the task that no_internet posted.
        idle()
        assertTrue(activity.shown(R.id.frmContainerNoNet))
    }

    @Test
    fun userIdIsSavedUnderUsId() {
        // With "1" as the first argument, the value must end up under "us_id" in the package-named
        // private preferences.
        bridge.set_cache("1", "user-42")
        assertEquals("user-42", app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getString("us_id", null))
    }
}
