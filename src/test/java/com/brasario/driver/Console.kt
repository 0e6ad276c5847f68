package com.brasario.driver

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/** Keeps every script the app sends to the page, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity launched as Android launches it, seen from the console page's side. */
class Console {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("RestoHubNativeTapToPay") as MainActivity.NativeTapBridge

    /** Answers the app's last permission request as Android does: through the activity's result. */
    fun answerPermissionRequest(granted: Boolean) {
        val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
        val app = shadowOf(activity.application)
        if (granted) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        val outcome = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK,
            Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { outcome }),
        )
    }

    /** What the app passed to the page's function `window.<name>`, parsed, in order. */
    fun received(name: String): List<JSONObject> {
        val call = Regex("""window\.$name\((".*")\); }$""")
        return Shadow.extract<RecordingWebView>(webView).scripts.mapNotNull { script ->
            call.find(script)?.let { JSONObject(JSONTokener(it.groupValues[1]).nextValue() as String) }
        }
    }

    fun stages() = received("__restohubTapProgress").map { it.getString("stage") }

    fun results() = received("__restohubTapResult")

    /**
     * Runs the main Looper until [done], waiting for work on other threads (the token request).
     * With [clock] the Looper's clock moves on too, so the simulated card is tapped.
     */
    fun runUntil(clock: Boolean = true, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) {
            if (clock) looper.idleFor(Duration.ofMillis(100)) else looper.idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("Timed out; the page received ${Shadow.extract<RecordingWebView>(webView).scripts}")
    }

    /** Starts a payment as the page does and returns its outcome. */
    fun pay(payload: String): JSONObject {
        val before = results().size
        bridge.startTapToPay(payload)
        runUntil { results().size > before }
        return results().last()
    }
}
