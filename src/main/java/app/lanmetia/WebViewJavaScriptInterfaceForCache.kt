package app.lanmetia

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat

// The page's "app" object; a WebView calls these on its own thread, so each callback that touches views is
// handed to the main thread (the others already post their work there themselves).
class WebViewJavaScriptInterfaceForCache(
    private val context: Context,
    private val onGetVersion: () -> Unit,
    private val onReqCamera: () -> Unit,
    private val onCheckCamera: () -> Unit,
    private val onNoInternet: () -> Unit,
    private val onSetCache: (String, String) -> Unit
) {
    @JavascriptInterface
    fun get_android_version() = onGetVersion()

    @JavascriptInterface
    fun req_camera() = onReqCamera()

    @JavascriptInterface
    fun check_camera() = onCheckCamera()

    @JavascriptInterface
    fun no_internet() = ContextCompat.getMainExecutor(context).execute(onNoInternet)

    @JavascriptInterface
    fun set_cache(maincode: String, txtCache: String) = onSetCache(maincode, txtCache)
}
