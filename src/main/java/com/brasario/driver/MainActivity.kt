/*
 * Hosts the driver web console in a full-screen WebView and lets its pages start native tap-to-pay
 * payments. JavaScript calls NativeTapBridge. A payment start first checks location permission. If
 * it is missing, the payload is parked in pendingTapPayload while the system dialog is shown, and
 * onRequestPermissionsResult resumes it. Web geolocation prompts follow the same park-and-resume
 * path through pendingGeoOrigin and pendingGeoCallback, under their own request code. Progress and
 * results return to the page as calls to optional window callbacks, evaluated on the UI thread.
 */
package com.brasario.driver

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.util.Locale
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Set together when a web geolocation prompt must wait for the system dialog, and cleared
     * together when the REQ_CODE_WEB_GEO result arrives.
     */
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    /**
     * Held only while the tap-to-pay permission dialog is open. A second startTapToPay call during
     * that time overwrites it, so only the latest payload is resumed.
     */
    private var pendingTapPayload: String? = null

    companion object {
        private const val DRIVER_CONSOLE_URL = "https://driver.dispatch.example"
        /**
         * These codes must differ, because onRequestPermissionsResult uses them to tell the two
         * permission flows apart.
         */
        private const val REQ_CODE_TAP_LOCATION = 4001
        private const val REQ_CODE_WEB_GEO = 4002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        webView.setBackgroundColor(0xFF09090B.toInt())
        setContentView(webView)

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(webView, true)

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setGeolocationEnabled(true)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.userAgentString = "${settings.userAgentString} RestoHubDriverAndroid/2.5.0"

        // Methods of this object run on a background thread, not the UI thread, which is why they
        // post their work with runOnUiThread.
        webView.addJavascriptInterface(NativeTapBridge(), "RestoHubNativeTapToPay")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback,
            ) {
                // The false third argument means WebView does not retain the decision, so every
                // later request from the page comes back through this method.
                if (StripeTapToPayManager.hasLocationPermission(this@MainActivity)) {
                    callback.invoke(origin, true, false)
                    return
                }

                // Only one pending prompt is held; a newer prompt replaces an earlier one before
                // its result is delivered.
                pendingGeoOrigin = origin
                pendingGeoCallback = callback
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    StripeTapToPayManager.requiredLocationPermissions(),
                    REQ_CODE_WEB_GEO,
                )
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val uri = request.url
                // Lowercasing with the root locale keeps the comparisons independent of the device
                // language, and a missing scheme or host becomes an empty string.
                val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
                val host = uri.host?.lowercase(Locale.ROOT).orEmpty()

                // Returning true keeps the WebView from trying to load these links itself.
                if (scheme == "tel" || scheme == "geo" || scheme == "mailto") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                        // No app on the device handles this link; the console stays as it is.
                    }
                    return true
                }

                // An exact host match only, so subdomains of the console host fall through to the
                // external branch.
                if (host == "driver.dispatch.example") {
                    return false
                }

                // Anything outside the driver console opens in an external app
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    // No app on the device handles this link; the console stays as it is.
                }
                return true
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // Disabling this callback before re-dispatching lets the default back
                        // handling run; otherwise the dispatcher would call this same callback
                        // again.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        )

        webView.loadUrl(DRIVER_CONSOLE_URL)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQ_CODE_WEB_GEO) {
            // The grant is read back through hasLocationPermission rather than from grantResults,
            // so the answer uses the same test as the prompt handler.
            val granted = StripeTapToPayManager.hasLocationPermission(this)
            val origin = pendingGeoOrigin
            val callback = pendingGeoCallback
            // Cleared before the callback is invoked, so a prompt raised from inside it is
            // recorded afresh.
            pendingGeoOrigin = null
            pendingGeoCallback = null
            if (origin != null && callback != null) {
                callback.invoke(origin, granted, false)
            }
            return
        }

        if (requestCode == REQ_CODE_TAP_LOCATION) {
            val payload = pendingTapPayload
            pendingTapPayload = null
            // Without a stored payload there is nothing to resume, and the page gets no result.
            if (payload == null) {
                return
            }
            if (StripeTapToPayManager.hasLocationPermission(this)) {
                launchTapPayment(payload)
                return
            }

            // Same ok, errorCode and errorMessage shape the page receives through
            // dispatchJsResult.
            val fail = JSONObject()
            fail.put("ok", false)
            fail.put("errorCode", "LOCATION_PERMISSION_DENIED")
            fail.put("errorMessage", "Location permission is required by Stripe Terminal to accept contactless payments.")
            dispatchJsResult(fail.toString())
        }
    }

    private fun launchTapPayment(payloadJson: String) {
        // Both callbacks are forwarded to the page; the dispatch helpers post to the UI thread, so
        // the manager may call them from any thread.
        StripeTapToPayManager.startPayment(
            this,
            payloadJson,
            { progressJson ->
                dispatchJsProgress(progressJson)
            },
            { resultJson ->
                dispatchJsResult(resultJson)
            },
        )
    }

    private fun dispatchJsProgress(jsonStr: String) {
        // Quoting turns the JSON text into a JavaScript string literal, so the page receives a
        // string to parse, not an object: {"ok":false} becomes "{\"ok\":false}".
        val quoted = JSONObject.quote(jsonStr)
        runOnUiThread {
            // The existence check makes this a no-op when the page has not registered the
            // callback, and the evaluation result is ignored.
            webView.evaluateJavascript("if (window.__restohubTapProgress) { window.__restohubTapProgress($quoted); }", null)
        }
    }

    private fun dispatchJsResult(jsonStr: String) {
        val quoted = JSONObject.quote(jsonStr)
        runOnUiThread {
            webView.evaluateJavascript("if (window.__restohubTapResult) { window.__restohubTapResult($quoted); }", null)
        }
    }

    override fun onDestroy() {
        // Stops any payment still in progress before the activity and its WebView go away.
        StripeTapToPayManager.cancelActiveOperation()
        super.onDestroy()
    }

    inner class NativeTapBridge {
        @JavascriptInterface
        fun getAppVersion(): String = "2.5.0"

        @JavascriptInterface
        fun getDeviceCapabilities(): String = StripeTapToPayManager.getDeviceCapabilitiesJson(this@MainActivity)

        @JavascriptInterface
        fun startTapToPay(payloadJson: String) {
            // The permission check, dialog and payment start all run on the UI thread.
            runOnUiThread {
                if (!StripeTapToPayManager.hasLocationPermission(this@MainActivity)) {
                    pendingTapPayload = payloadJson
                    val permissionProgress = JSONObject()
                    permissionProgress.put("stage", "permission")
                    permissionProgress.put("message", "Requesting location permission for Stripe Terminal...")
                    // Sent before the dialog so the page can show why the app is waiting.
                    dispatchJsProgress(permissionProgress.toString())
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        StripeTapToPayManager.requiredLocationPermissions(),
                        REQ_CODE_TAP_LOCATION,
                    )
                    // The flow stops here; onRequestPermissionsResult resumes it with the stored
                    // payload under REQ_CODE_TAP_LOCATION.
                    return@runOnUiThread
                }

                launchTapPayment(payloadJson)
            }
        }

        @JavascriptInterface
        fun cancelActivePayment() {
            // Delegates to the manager on the UI thread, the same call onDestroy makes.
            runOnUiThread { StripeTapToPayManager.cancelActiveOperation() }
        }
    }
}
