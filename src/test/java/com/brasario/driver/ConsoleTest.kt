/*
 * Launches MainActivity through Console and checks the shell around the console page: WebView
 * settings and start URL, which links leave the app, geolocation prompts, back handling, and the
 * bridge's version, capabilities and permission-first start of tap to pay. The RecordingWebView
 * shadow must be installed, because Console reads every script sent to the page from it.
 * Permission flows run in two steps: the app's request is recorded, then
 * Console.answerPermissionRequest delivers the answer as an activity result.
 */
package com.brasario.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ConsoleTest {
    /**
     * JUnit builds a new ConsoleTest for each test, so each test gets its own freshly launched
     * activity and WebView.
     */
    private val console = Console()
    private val activity = console.activity

    @Test
    fun opensDriverConsoleFullScreen() {
        val settings = console.webView.settings as RoboWebSettings
        assertNull(activity.supportActionBar)
        // The literal is larger than Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps the
        // low 32 bits, which is the negative ARGB int the shadow stores.
        assertEquals(0xFF09090B.toInt(), shadowOf(console.webView).backgroundColor)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.databaseEnabled)
        assertTrue(settings.geolocationEnabled)
        // The suffix carries the same version that reportsAppVersion expects from the bridge.
        assertTrue(settings.userAgentString.endsWith(" RestoHubDriverAndroid/2.5.0"))
        assertEquals("https://driver.dispatch.example", shadowOf(console.webView).lastLoadedUrl)
    }

    @Test
    fun keepsOnlyTheConsoleHostInTheWebView() {
        val client = shadowOf(console.webView).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(console.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        // The host match ignores case, so this URL stays in the WebView (false) and no intent is
        // started.
        assertFalse(open("https://Driver.Dispatch.Example/orders"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Any other scheme, and any other host, including a subdomain of the console's, goes to
        // Android as an ACTION_VIEW intent with the URL unchanged. The override returns true so
        // the WebView does not load it.
        for (url in listOf("tel:+15550100", "geo:0,0?q=depot", "mailto:ops@dispatch.example",
                "https://maps.example/route", "https://help.driver.dispatch.example/")) {
            assertTrue(url, open(url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }

        // No app on the device handles the link: the console stays up.
        shadowOf(activity.application).checkActivities(true)
        // With checking on, startActivity throws when nothing resolves the intent. Both calls must
        // still return true, so that failure has to be caught inside the client.
        assertTrue(open("tel:+15550100") && open("https://maps.example/route"))
    }

    /**
     * Each callback is recorded as "origin allow retain", so a test can compare plain strings;
     * nothing is added until the app calls back.
     */
    private fun prompt(origin: String, answers: MutableList<String>) =
        shadowOf(console.webView).webChromeClient.onGeolocationPermissionsShowPrompt(origin,
            GeolocationPermissions.Callback { o, allow, retain -> answers += "$o $allow $retain" })

    @Test
    fun grantsGeolocationPromptAtOnceWithPermission() {
        // With the permission already held, the prompt is answered before prompt() returns,
        // without any Android request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val answers = mutableListOf<String>()
        prompt("https://driver.dispatch.example", answers)
        // retain is false, so the WebView is not asked to remember the grant.
        assertEquals(listOf("https://driver.dispatch.example true false"), answers)
    }

    @Test
    fun answersLatestGeolocationPromptOnceAfterAskingAndroid() {
        val answers = mutableListOf<String>()
        // Two prompts arrive before Android answers. Only the later origin gets a callback, and
        // the earlier one gets none at all.
        prompt("https://old.example", answers)
        prompt("https://driver.dispatch.example", answers)
        // Geolocation asks under request code 4002, apart from the 4001 used by tap to pay.
        assertEquals(4002, shadowOf(activity).lastRequestedPermission.requestCode)
        console.answerPermissionRequest(granted = false)
        // A stray second result finds no prompt waiting.
        activity.onRequestPermissionsResult(4002, emptyArray(), IntArray(0))
        assertEquals(listOf("https://driver.dispatch.example false false"), answers)

        // A denial is not remembered: a new prompt asks Android again.
        prompt("https://driver.dispatch.example", answers)
        console.answerPermissionRequest(granted = true)
        assertEquals("https://driver.dispatch.example true false", answers.last())
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        // With history available, back calls goBack once and the activity stays open.
        shadowOf(console.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(console.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(console.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history, back finishes the activity and goBack is not called again.
        assertEquals(1, shadowOf(console.webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reportsAppVersion() {
        assertEquals("2.5.0", console.bridge.getAppVersion())
    }

    @Test
    fun reportsDeviceCapabilities() {
        // NFC must exist both in the adapter shadow and as a package feature for hasNfc. The
        // adapter is then switched off, so nfcEnabled is false.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false)

        val caps = JSONObject(console.bridge.getDeviceCapabilities())
        assertTrue(caps.getBoolean("isNative"))
        assertEquals("2.5.0", caps.getString("appVersion"))
        assertEquals(250, caps.getInt("buildNumber"))
        assertEquals("6.0.0", caps.getString("sdkVersion"))
        assertEquals(35, caps.getInt("androidApi"))
        assertTrue(caps.getBoolean("hasNfc"))
        assertFalse(caps.getBoolean("nfcEnabled"))
        assertFalse(caps.getBoolean("hasLocationPermission"))
        // No reader has connected, so both fields read as null; isNull also holds if a key is
        // absent.
        assertTrue(caps.isNull("connectedLocationName") && caps.isNull("connectedStripeLocationId"))
    }

    @Test
    fun startTapToPayAsksForLocationPermissionFirst() {
        // Permission is checked before the payload is parsed, so the only stage reported is
        // "permission".
        console.bridge.startTapToPay("not json")
        assertEquals(listOf("permission"), console.stages())
        assertEquals(4001, shadowOf(activity).lastRequestedPermission.requestCode)
        console.answerPermissionRequest(granted = false)
        assertEquals("LOCATION_PERMISSION_DENIED", console.results().single().getString("errorCode"))

        // Once granted, the waiting payment goes on (here to the payload check).
        console.bridge.startTapToPay("not json")
        console.answerPermissionRequest(granted = true)
        // Granting resumes the payment started just above, which then fails at parsing.
        assertEquals("INVALID_PAYLOAD", console.results().last().getString("errorCode"))
    }
}
