/*
 * Hosts one web site in a full-screen WebView and bridges it to Android features: connectivity
 * checks, runtime permissions, a camera or gallery image picker, and in-app error screens. The
 * WebView clients decide whether each navigation loads in the view, is handed to another app, or
 * is replaced by the no-internet or error fragment overlays. The page reaches native code through
 * a JavaScript object named "app" and receives answers as calls to page functions such as
 * req_camera_res. Two hand-offs must be completed later. A WebView permission request waits in
 * pagePermissionRequest until onRequestPermissionsResult grants or denies it. A file-chooser
 * callback waits in filePathCallback until onActivityResult delivers the picked image.
 */
package app.lanmetia

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Single activity that owns the WebView, its settings and clients, and the two overlay containers
 * frmContainerError and frmContainerNoNet, which cover the page only while visible.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webview: WebView
    private lateinit var snack: Snackbar
    /**
     * Set by the first back press that falls through to the exit path and cleared 1500 ms later,
     * so only a second press inside that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    private lateinit var fragmentNoNet: FragmentNoInternet
    private lateinit var fragmentError: FragmentError
    /**
     * Mirror of the last checkInternet result; checkInternet is its only writer.
     */
    var isOnline = true
    /**
     * Set when navigation reaches the marker URL checked in shouldOverrideUrlLoading, so the error
     * fragment's retry loads the main address instead of reloading the marker page.
     */
    var isSiteCrash = false
    /**
     * Last URL passed to shouldOverrideUrlLoading; onBackPressed compares it with the main address
     * to decide between history navigation and the exit prompt.
     */
    var currentURL = ""
    var defaultUserAgent = ""
    /**
     * Holds at most one WebView permission request that is waiting for an Android runtime
     * permission; a newer request overwrites it, and onRequestPermissionsResult clears it after
     * granting or denying.
     */
    private var pagePermissionRequest: PermissionRequest? = null
    private var permissionDialog: AlertDialog? = null

    /**
     * Request code for the notification permission asked at start-up; it keeps that result apart
     * from the camera (1) and page (100) permission results.
     */
    private val notificationRequest = 4
    private val notificationPermission = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    // Camera
    private var cameraPhotoPath: String? = null
    /**
     * Callback handed over by onShowFileChooser. It must receive exactly one value, a URI array or
     * null, before the WebView can open another chooser, and onActivityResult nulls it after
     * answering.
     */
    private var filePathCallback: ValueCallback<Array<Uri?>?>? = null


    private val RUNTIME_PERMISSIONS_REQUEST_CODE = 5
    /**
     * Permission request code 100 shares its value with the file-chooser activity request, which
     * causes no clash because permission results and activity results arrive through separate
     * callbacks.
     */
    private val PAGE_PERMISSION_REQUEST_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Forces the light theme whatever the system setting, so the native overlays keep their
        // light look.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_main)

        webview = findViewById(R.id.webview)

        WebView.setWebContentsDebuggingEnabled(true)



        // POST_NOTIFICATIONS exists only from API 33, so older devices skip the request; the
        // answer comes back under notificationRequest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, notificationPermission, notificationRequest)
        }

        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are off by default for a WebView and must be enabled per view for
        // embedded content that relies on them.
        cookieManager.setAcceptThirdPartyCookies(webview, true)

        // The isInitialized guards keep an existing fragment instance from being replaced if this
        // block runs again on the same object.
        if (!::fragmentError.isInitialized) {
            fragmentError = FragmentError.newInstance(object : FragmentError.Interaction {
                override fun onTry() {
                    if (isSiteCrash) {
                        webview.loadUrl(App.MAIN_ADDRESS)
                        isSiteCrash = false
                    } else
                        webview.reload()
                    hideFrgError()
                }
            })
        }

        // Retry on the no-internet screen hides the overlay only when connectivity is back;
        // otherwise it shows the same fragment again.
        if (!::fragmentNoNet.isInitialized) {
            fragmentNoNet = FragmentNoInternet.newInstance(object : FragmentNoInternet.Interaction {
                override fun onTry() {
                    if (checkInternet()) {
                        // The 800 ms delay lets the overlay stay up briefly before the reload
                        // begins, on the main looper because it touches views and the WebView.
                        Handler(Looper.getMainLooper()).postDelayed({
                            hideFrgNoNet()
                            webview.reload()
                        }, 800)
                    } else
                        showFrgNoNet()
                }
            })
        }


        webview.settings.builtInZoomControls = false
        webview.settings.setSupportZoom(false)

        if (checkInternet()) {
            hideFrgError()
            hideNoNet()
            Log.e("MainActivity", "Loading initial URL: ${App.MAIN_ADDRESS}")
            webview.loadUrl(App.MAIN_ADDRESS)
        } else {
            Log.e("MainActivity", "No internet connection on startup")
            showFrgNoNet()
        }


        // Pull-to-refresh always loads the main address, not the current page; onPageFinished
        // turns the spinner off.
        findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            if (checkInternet()) {
                hideFrgError()
                hideNoNet()
                webview.loadUrl(App.MAIN_ADDRESS)
            } else {
                showFrgNoNet()
            }
        }


        webview.settings.domStorageEnabled = true
        webview.settings.setSupportZoom(false)
        webview.settings.allowFileAccess = true



        webview.settings.pluginState = WebSettings.PluginState.ON
        webview.settings.loadsImagesAutomatically = true
        // With caching off, every load goes to the network, which is why the navigation paths
        // check connectivity first and show the no-internet fragment instead of stale content.
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webview.settings.allowContentAccess = true
        webview.settings.javaScriptEnabled = true
        webview.settings.saveFormData = true

        // Each lambda answers one kind of bridge call made through the "app" object. They report
        // the app version, ask for camera permission, report camera status without asking, show
        // the no-internet screen, and save the second argument in shared preferences under
        // "us_id".
        webview.addJavascriptInterface(
            WebViewJavaScriptInterfaceForCache(
                this@MainActivity,
                {
                    // The WebView may only be driven from the main thread, so each callback that
                    // calls loadUrl first switches there, whichever thread invokes it.
                    this@MainActivity.runOnUiThread {
                        val pInfo = this@MainActivity.packageManager.getPackageInfo(
                            this@MainActivity.packageName,
                            0
                        )
                        val version = pInfo.versionName
                        runOnUiThread {
                            webview.loadUrl("javascript: set_android_version('" + version + "')")
                        }
                    }
                },
                {
                    // When the camera is already granted, the page is answered at once with '1'.
                    // Otherwise the system dialog is opened with request code 1, and the answer
                    // ('1', '0' or '-1') is sent later from onRequestPermissionsResult.
                    this@MainActivity.runOnUiThread {
                        if (arePermissionsGranted(arrayOf(Manifest.permission.CAMERA))) {
                            showMsgLog("req_camera_res 1")
                            webview.loadUrl("javascript: req_camera_res('1')")
                        } else {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.CAMERA),
                                1
                            )
                            showMsgLog("req_camera move for perm")
                        }
                    }
                },
                {
                    // Reports only the current camera grant state as '1' or '0', without prompting
                    // the user.
                    this@MainActivity.runOnUiThread {

                        if (arePermissionsGranted(arrayOf(Manifest.permission.CAMERA))) {

                            webview.loadUrl("javascript: req_camera_res('1')")
                            showMsgLog("req_camera_res 1")
                        } else {
                            webview.loadUrl("javascript: req_camera_res('0')")
                            showMsgLog("req_camera_res 0")
                        }
                    }
                },
                {
                    showFrgNoNet()
                },
                { maincode, txtCache ->
                    SharedPreferencesHelper(App.context).sharedPreferencesSave(
                        "us_id",
                        txtCache
                    )



                    this@MainActivity.runOnUiThread {
                    }
                }

            ), "app"
        )


        webview.settings.allowFileAccess = true
        // Pages loaded over HTTPS may not pull any HTTP sub-resources.
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // Restores back/forward history saved by onSaveInstanceState after a configuration change
        // or process recreation.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
        }



        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true

        // The chrome client covers what the page asks of the browser shell: file pickers,
        // JavaScript dialogs and device permissions.
        webview.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri?>?>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView the app now owns the callback; it is answered
                // in onActivityResult for request 100.
                this@MainActivity.filePathCallback = filePathCallback
                openFileChooser()
                return true
            }

            // Native dialog for window.confirm. Because it cannot be cancelled, one of the two
            // buttons always resolves the JsResult, and the page script stays blocked until then.
            override fun onJsConfirm(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                AlertDialog.Builder(this@MainActivity).setTitle("").setMessage(message)
                    .setPositiveButton("done") { dialog, which ->
                        result?.confirm()
                    }.setNegativeButton("back") { dialog, which -> result?.cancel() }
                    .setCancelable(false).show()
                return true
            }

            // window.alert gets the same two-button dialog; either button ends the alert, "done"
            // through confirm and "back" through cancel.
            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                AlertDialog.Builder(this@MainActivity).setTitle("").setMessage(message)
                    .setPositiveButton("done") { dialog, which ->
                        result?.confirm()
                    }.setNegativeButton("back") { dialog, which -> result?.cancel() }
                    .setCancelable(false).show()
                return true
            }

            // Only the main host and its subdomains may get device resources; any other origin is
            // denied before its resources are inspected.
            override fun onPermissionRequest(request: PermissionRequest) {
                if (!isMainOrigin(request.origin)) {
                    request.deny()
                    return
                }
                // First pass collects the video, audio and protected-media resources that may be
                // granted directly; any other resource is left out of the list.
                val resources = request.resources
                val requestedResources = mutableListOf<String>()

                for (resource in resources) {
                    when (resource) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                            requestedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        }

                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                            requestedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                        }

                        PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> {
                            requestedResources.add(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
                        }

                        else -> {
                            if (resource.contains("GEOLOCATION_PERMISSION_REQUEST") || resource.contains("geolocation")) {

                            }
                        }
                    }
                }

                // Video capture waits for the camera permission, geolocation for the location permission
                for (resource in resources) {
                    // A request containing video capture or a geolocation resource needs an
                    // Android permission first. The first such resource found decides: CAMERA for
                    // video, FINE_LOCATION (checked as permissions[0]) for location.
                    if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE || resource.contains("geolocation", true)) {
                        // Kept so onRequestPermissionsResult can finish it; when the permission is
                        // already held, it is granted at once and this reference is simply left in
                        // place.
                        pagePermissionRequest = request
                        val permissions = if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                            arrayOf(Manifest.permission.CAMERA)
                        else arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                        // Once granted, the request gets the whole original resources array, not
                        // just the filtered list. For example, video plus audio with CAMERA held
                        // grants both.
                        if (ContextCompat.checkSelfPermission(
                                this@MainActivity, permissions[0]
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            request.grant(resources)
                        } else {
                            ActivityCompat.requestPermissions(
                                this@MainActivity,
                                permissions,
                                PAGE_PERMISSION_REQUEST_CODE
                            )
                        }
                        return
                    }
                }

                // Reached only when no resource needed an Android permission. For example, a
                // request for audio capture alone is granted from the collected list, and a
                // request whose resources all fall outside the list is denied.
                if (requestedResources.isNotEmpty()) {
                    request.grant(requestedResources.toTypedArray())
                } else {
                    request.deny()
                }
            }
        }


        webview.settings.databaseEnabled = true


        webview.webViewClient = object : WebViewClient() {
            // Logs every sub-request; returning the superclass result lets the WebView fetch it
            // normally.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? {
                Log.e("WebView_Request", "URL: ${request.url}, Method: ${request.method}")
                return super.shouldInterceptRequest(view, request)
            }


            // Any certificate error cancels the load rather than proceeding, so the page fails and
            // the error callbacks may then run.
            override fun onReceivedSslError(
                view: WebView?, handler: SslErrorHandler?, error: SslError?
            ) {
                Log.e("WebView_SSL_Error", "SSL Error: ${error?.primaryError}, URL: ${error?.url}")
                handler?.cancel()
            }



            // Returning true stops the WebView from loading the URL itself, and false lets it
            // load. Each branch returns true except the online one.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                currentURL = url
                Log.e("WebView_shouldOverrid", "Loading URL: $url")

                // The marker URL empties the whole cache (0 days means every file older than now),
                // flags the site as crashed so retry goes to the main address, and shows the error
                // overlay instead of the page.
                if (url.contains("defaultwebpage.cgi")) {
                    clearCache(this@MainActivity, 0)
                    isSiteCrash = true
                    showFrgError()
                    return true
                } else if (url.startsWith("tel:") || url.startsWith("sms:") || url.contains("bahamta.com") || url.contains(
                        "instagram://"
                    ) || url.contains("tg://") || url.contains("whatsapp://") || url.contains("https://webpay.bahamta.com") || url.contains(
                        "instagram.com"
                    ) || url.contains("maps.google.com") || url.contains("whatsapp")
                ) {
                    // Phone, SMS and the listed app schemes and hosts open in whichever app
                    // handles ACTION_VIEW. With no such app installed the exception is dropped,
                    // and the link is still kept out of the WebView.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                } else if (checkInternet()) {
                    // A navigation that goes ahead while online also clears any overlay left from
                    // an earlier failure.
                    hideFrgError()
                    hideNoNet()
                    // These settings are reapplied on every allowed navigation; the geolocation
                    // requests they enable arrive through onPermissionRequest.
                    webview.settings.setSupportMultipleWindows(true)
                    webview.settings.setGeolocationEnabled(true)
                    Log.e("WebView", "Internet available, loading URL: $url")
                    return false
                } else {
                    Log.e("WebView", "No internet connection")
                    showFrgNoNet()
                    return true
                }
            }

            // Ends the pull-to-refresh spinner whether the load came from a swipe or not.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideFrgLoading()
                Log.e("WebView_onPageFinished", "Page finished loading: $url")
                findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
            }

            // Uses the older int-code error callback, which reports failures of the main page
            // load, as opposed to sub-resources.
            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?, failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e(
                    "WebViewError",
                    "Error Code: $errorCode, Description: $description, URL: $failingUrl"
                )
                // Online failures get an inline right-to-left error page; offline failures show
                // the no-internet fragment instead.
                if (checkInternet()) {
                    // Description and URL are HTML-escaped, so a URL such as a?x=<b> shows as text
                    // rather than markup; a null description appears as the text "null".
                    val errorHtml = """
                        <html>
                        <head>
                            <meta charset="utf-8">
                            <style>
                                body { font-family: Arial, sans-serif; padding: 20px; direction: rtl; }
                                .error-container { background-color: #ffebee; border: 1px solid #ef5350; border-radius: 4px; padding: 20px; }
                                h1 { color: #c62828; }
                                .error-details { background-color: #fff3e0; padding: 10px; border-radius: 4px; margin-top: 10px; }
                                .code { font-family: monospace; color: #d32f2f; word-break: break-all; }
                            </style>
                        </head>
                        <body>
                            <div class="error-container">
                                <h1>خطا در بارگذاری صفحه</h1>
                                <p><strong>کد خطا:</strong> <span class="code">$errorCode</span></p>
                                <p><strong>توضیح:</strong> <span class="code">${TextUtils.htmlEncode(description.toString())}</span></p>
                                <p><strong>آدرس:</strong> <span class="code">${TextUtils.htmlEncode(failingUrl.toString())}</span></p>
                                <div class="error-details">
                                    <p><strong>مشکلات احتمالی:</strong></p>
                                    <ul>
                                        <li>سایت در دسترس نیست</li>
                                        <li>مشکل در اتصال اینترنت</li>
                                        <li>آدرس صفحه اشتباه است</li>
                                        <li>سایت به طور موقت خاموش است</li>
                                    </ul>
                                </div>
                            </div>
                        </body>
                        </html>
                    """.trimIndent()

                    // Load the custom error page instead of the reported failing URL
                    view?.loadData(Base64.encodeToString(errorHtml.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
                } else {
                    showFrgNoNet()
                }
            }

            // Each page start pins the user agent to a fixed mobile Chrome string, replacing the
            // WebView default for the loads that follow.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                webview.settings.userAgentString =
                    "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.6045.123 Mobile Safari/537.36"

                Log.e("WebView_onPageStarted", "Page started loading: $url")
            }
        }


    }

    /**
     * Opens this app's system details screen, the only place a permanently denied permission can
     * still be granted.
     */
    private fun goToSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri: Uri = Uri.fromParts("package", packageName, null)
        intent.setData(uri)
        startActivity(intent)
    }

    /**
     * Dispatches on request code: 4 is notifications, 100 is a pending WebView permission request,
     * and 1 is the camera request made from the page bridge.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == notificationRequest) {
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showMsgLog("Notification permission granted")
            } else {
                showMsgLog("Notification permission denied")
            }
        } else if (requestCode == PAGE_PERMISSION_REQUEST_CODE) {
            // An empty grantResults means the dialog was interrupted, so the pending request stays
            // stored and is neither granted nor denied.
            if (grantResults.size != 0) {
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    pagePermissionRequest?.grant(pagePermissionRequest?.resources)
                    pagePermissionRequest = null
                } else {
                    pagePermissionRequest?.deny()
                    pagePermissionRequest = null
                }
            }
        } else if (requestCode == RUNTIME_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {

            }
        } else if (requestCode == 1) {
            // A denial counts as permanent when the system would no longer show a rationale. For
            // example, a first denial still allows a rationale and yields '0', while "don't ask
            // again" yields '-1' and opens settings.
            var allGranted = true
            var permanentlyDenied = false
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false
                    // The loop stops at the first permanent denial, since that outcome wins over
                    // every other result.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permissions[i]
                        )
                    ) {
                        permanentlyDenied = true
                        break
                    }
                }
            }

            // The page is told the result before the settings screen opens, so the page can react
            // while the user is away.
            if (permanentlyDenied) {

                webview.loadUrl("javascript: req_camera_res('-1')")
                showMsgLog("req_camera_res -1")
                goToSettings()
            } else if (allGranted) {
                webview.loadUrl("javascript: req_camera_res('1')")
                showMsgLog("req_camera_res 1")
            } else {

                webview.loadUrl("javascript: req_camera_res('0')")
                showMsgLog("req_camera_res 0")
            }
        }
    }

    private fun loadWebView() {
        if (checkInternet()) {
            hideFrgError()
            hideNoNet()
            webview.loadUrl(App.MAIN_ADDRESS)
        } else {
            showFrgNoNet()
        }

    }

    /**
     * Handles only request 100, the chooser started in openFileChooser; every other request code
     * is ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 100) { // Return from picture
            var results: Array<Uri?>? = null

            // Any result other than RESULT_OK leaves results null, which tells the WebView the
            // pick was cancelled.
            if (resultCode == RESULT_OK) {

                // The camera app writes straight to EXTRA_OUTPUT and usually returns no data URI,
                // so the stored file: path of the temporary photo is used. A gallery pick returns
                // its content URI in data.
                if (intent == null || intent.data == null) {
                    if (cameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(cameraPhotoPath))
                    }
                } else { // Otherwise, update filePathCallback with the image from data
                    val data = intent.data
                    if (data != null) {
                        results = arrayOf(data)
                    }

                }
            }

            // The callback is answered exactly once and then dropped, so a later onShowFileChooser
            // can store a fresh one.
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    /**
     * Saves WebView history for the restoreState call in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webview.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Only hides the container; the fragment stays attached and reappears when showFrgError makes
     * the container visible again.
     */
    private fun hideFrgError() {
        val container: FrameLayout = findViewById(R.id.frmContainerError)
        container.visibility = View.GONE
    }

    private fun hideNoNet() {
        val container: FrameLayout = findViewById(R.id.frmContainerNoNet)
        container.visibility = View.GONE
    }


    /**
     * Builds a chooser whose main option is picking an image and whose extra option is taking a
     * new photo, then starts it with request code 100 for onActivityResult.
     */
    private fun openFileChooser() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The photo target is prepared only when some app can handle image capture.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
            } catch (ex: IOException) {
                // Error occurred while creating the File: drop the earlier capture's path
                cameraPhotoPath = null
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The "file:" prefix makes Uri.parse in onActivityResult yield a file URI for the
                // same photo.
                cameraPhotoPath = "file:" + photoFile.getAbsolutePath()
                // The camera app gets a content URI from FileProvider rather than a raw path; the
                // authority is the package name plus ".provider" and must match a provider with
                // that authority.
                val uri = FileProvider.getUriForFile(
                    applicationContext, packageName + ".provider", photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            }
        }

        // GET_CONTENT with CATEGORY_OPENABLE limits choices to images that can be opened as a
        // stream.
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.setType("image/*")

        // Offered beside the content pickers as an initial intent inside the same chooser.
        val intentArray: Array<Intent?> = arrayOf(takePictureIntent)

        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select Image Source")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        startActivityForResult(chooserIntent, 100)
    }


    /**
     * Creates an empty .jpg in the app's external Pictures directory; IOException reaches
     * openFileChooser, which then offers the chooser without a photo target.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // getExternalFilesDir may return null when storage is unavailable, and createTempFile then
        // falls back to the default temporary directory.
        val storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The name is "JPEG_", a yyyyMMdd_HHmmss stamp and "_", followed by random digits from
        // createTempFile, so two captures in the same second still get distinct files.
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }


    /**
     * Puts the error fragment in its container, then makes the container visible over the WebView.
     */
    private fun showFrgError() {
        supportFragmentManager.beginTransaction().replace(R.id.frmContainerError, fragmentError).commit()
        val container: FrameLayout = findViewById(R.id.frmContainerError)
        container.visibility = View.VISIBLE
    }

    /**
     * Same pattern as showFrgError, for the no-internet overlay.
     */
    private fun showFrgNoNet() {
        supportFragmentManager.beginTransaction().replace(R.id.frmContainerNoNet, fragmentNoNet).commit()
        val container: FrameLayout = findViewById(R.id.frmContainerNoNet)
        container.visibility = View.VISIBLE
    }

    private fun hideFrgNoNet() {
        val container: FrameLayout = findViewById(R.id.frmContainerNoNet)
        container.visibility = View.GONE
    }


    /**
     * Walks back through WebView history unless the last navigated URL is the main address;
     * otherwise the double-press-to-exit prompt applies.
     */
    override fun onBackPressed() {

        if (webview.canGoBack() && currentURL != App.MAIN_ADDRESS) {
            webview.goBack()
        } else {
            // This branch is reached only by a second press within 1500 ms of the first.
            if (doubleBackToExitPressedOnce) {

                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }

            doubleBackToExitPressedOnce = true

            showSnack(getString(R.string.exit_title))

            // The no-argument Handler uses the calling thread's looper, which is the main thread
            // for back presses.
            Handler().postDelayed({
                doubleBackToExitPressedOnce = false
            }, 1500)

        }
    }

    /**
     * The message is wrapped in a white font tag via HtmlCompat, and the action button finishes
     * the activity at once without waiting for a second back press.
     */
    private fun showSnack(str: String) {

        snack = Snackbar.make(
            findViewById<RelativeLayout>(R.id.mainLayout),
            HtmlCompat.fromHtml("<font color=\"#ffffff\">$str</font>", 0),
            Snackbar.LENGTH_SHORT
        ).setAction(
            getString(R.string.backExit)
        ) { view ->
            snack.dismiss()
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            finish()
        }
            .setActionTextColor(Color.parseColor("#ff0036"))

        snack.show()


    }

    /**
     * Reports whether the active network is connected, not whether the site answers, and stores
     * the result in isOnline as a side effect.
     */
    private fun checkInternet(): Boolean {
        val connMgr = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, which counts as offline.
        val activeNetwork = connMgr.activeNetworkInfo
        val isConnected = activeNetwork != null && activeNetwork.isConnected
        isOnline = isConnected
        return isConnected
    }

    /**
     * Deletes files in the app cache directory older than numDays days; with 0, every file
     * modified before now qualifies.
     */
    fun clearCache(context: Context, numDays: Int) {
        clearCacheFolder(context.cacheDir, numDays)
    }




    /**
     * Recurses depth-first and returns how many files and folders were deleted. A folder is
     * deleted only if its age qualifies and the recursion has already emptied it.
     */
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {
        var deletedFiles = 0
        if (dir != null && dir.isDirectory) {
            try {
                // listFiles returns null for an unreadable folder; that and any delete failure
                // fall into the catch, so a failure ends the scan of that folder and returns the
                // count reached so far.
                for (child in dir.listFiles()) {
                    if (child.isDirectory) {
                        deletedFiles += clearCacheFolder(child, numDays)
                    }
                    // The cutoff is the current time minus numDays × 86,400,000 ms, computed in
                    // Long. For example, numDays 2 keeps anything modified in the last 172,800,000
                    // ms.
                    if (child.lastModified() < Date().time - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
        return deletedFiles
    }

    private fun clearCacheAndRestart() {
        clearCache(this, 0)

        startActivity(Intent(this, ActivitySplash::class.java))
        finishAffinity()
    }


    private fun hideFrgLoading() {
    }

    private fun showMsgLog(msg: String) {
    }

    /**
     * Accepts the host of the main address or any subdomain of it. With a main host of site.org,
     * m.site.org passes, but othersite.org fails because a leading dot is required.
     */
    private fun isMainOrigin(origin: Uri?): Boolean {
        val host = origin?.host ?: return false
        val mainHost = Uri.parse(App.MAIN_ADDRESS).host ?: return false
        return host.equals(mainHost, ignoreCase = true) ||
                host.endsWith(".$mainHost", ignoreCase = true)
    }

    /**
     * True only if every listed permission is granted; an empty array also yields true.
     */
    private fun arePermissionsGranted(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }


}
