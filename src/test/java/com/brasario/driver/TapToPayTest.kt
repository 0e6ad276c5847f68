/*
 * Runs whole tap-to-pay payments from the page bridge against the simulated Terminal and a local
 * connection-token server. The tests check the stages reported to the page, the results, reader
 * reuse per merchant, disconnects, payload and NFC errors, token failures and cancellation. Each
 * test starts its own server, which accepts one access token, and a fresh Console with coarse
 * location already granted, so no permission stage appears. Console.pay runs the main Looper,
 * moving its clock so the delayed simulated tap fires, until a new result arrives. Terminal is
 * process-wide, so tearDown disconnects any leftover reader.
 */
package com.brasario.driver

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import supabase.ConnectionTokenServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class TapToPayTest {
    /**
     * Declared before console, so the server is listening before anything can ask it for a token.
     * It binds a free port and accepts only this access token.
     */
    private val server = ConnectionTokenServer("driver-access-token")
    private val console = Console()

    init {
        // init runs after the property initializers above, so console already exists here.
        shadowOf(console.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Later pairs in the map sum override the defaults, and a pair with a null value drops the
     * key. For example, payload("clientSecret" to null) sends no clientSecret at all. supabaseUrl
     * points at this test's server.
     */
    private fun payload(vararg changes: Pair<String, Any?>) = JSONObject(
        (mapOf(
            "connectionTokenSecret" to "pst_test_from_page",
            "stripeAccountId" to "acct_harbour",
            "stripeLocationId" to "tml_harbour",
            "locationName" to "Harbour Kitchen",
            "locationId" to 12,
            "businessId" to 3,
            "clientSecret" to "pi_123_secret_abc",
            "testMode" to true,
            "supabaseUrl" to "${server.url}/",
            "accessToken" to "driver-access-token",
        ) + changes).filterValues { it != null }
    ).toString()

    /**
     * Both callbacks ignore the outcome. The stub posts the disconnect to the main Looper, so the
     * helper waits there until the reader is gone.
     */
    private fun disconnectReader() {
        Terminal.getInstance().disconnectReader(object : Callback {
            override fun onSuccess() = Unit
            override fun onFailure(e: TerminalException) = Unit
        })
        console.runUntil { Terminal.getInstance().connectedReader == null }
    }

    private fun capabilities() = JSONObject(console.bridge.getDeviceCapabilities())

    @After
    fun tearDown() {
        // Terminal is process-wide: the next test starts with no reader.
        if (Terminal.isInitialized() && Terminal.getInstance().connectedReader != null) disconnectReader()
        server.close()
    }

    @Test
    fun takesFirstPaymentOnSimulatedReader() {
        val result = console.pay(payload())
        assertEquals(listOf("discovering", "connecting", "retrieving_intent", "awaiting_tap"), console.stages())
        assertTrue(result.getBoolean("ok"))
        assertEquals("pi_123", result.getString("intentId"))
        assertEquals("SUCCEEDED", result.getString("status"))
        assertEquals("visa", result.getString("cardBrand"))
        assertEquals("4242", result.getString("cardLast4"))
        assertEquals("Harbour Kitchen", capabilities().getString("connectedLocationName"))
        assertEquals("tml_harbour", capabilities().getString("connectedStripeLocationId"))
    }

    @Test
    fun reusesReaderForSameMerchantAndSwitchesForAnother() {
        console.pay(payload())
        // Stages pile up across payments. The first gave four, so drop(4) leaves only this one's
        // two, because the same merchant reuses the connected reader. 4 + 2 = 6 explains the
        // drop(6) below.
        assertEquals("pi_456", console.pay(payload("clientSecret" to "pi_456_secret_x")).getString("intentId"))
        assertEquals(listOf("retrieving_intent", "awaiting_tap"), console.stages().drop(4))

        // A different account and location make the app drop the reader and discover again.
        val other = payload("stripeAccountId" to "acct_dock", "stripeLocationId" to "tml_dock", "locationName" to "Dock Grill")
        assertTrue(console.pay(other).getBoolean("ok"))
        assertEquals(listOf("switching_merchant", "discovering", "connecting", "retrieving_intent", "awaiting_tap"),
            console.stages().drop(6))
        assertEquals("tml_dock", capabilities().getString("connectedStripeLocationId"))
    }

    @Test
    fun readerDisconnectForgetsMerchant() {
        console.pay(payload())
        disconnectReader()
        assertTrue(capabilities().isNull("connectedLocationName"))

        assertTrue(console.pay(payload()).getBoolean("ok"))
        // After the disconnect the next payment rediscovers; its first two stages follow the
        // earlier payment's four.
        assertEquals(listOf("discovering", "connecting"), console.stages().drop(4).take(2))
    }

    @Test
    fun rejectsBadPayloadsAndMissingNfc() {
        assertEquals("INVALID_PAYLOAD", console.pay("{not json").getString("errorCode"))
        // Each required field is removed in turn, and its name labels any failed assertion.
        for (field in listOf("connectionTokenSecret", "stripeAccountId", "stripeLocationId", "clientSecret")) {
            assertEquals(field, "MISSING_FIELDS", console.pay(payload(field to null)).getString("errorCode"))
        }
        // Outside test mode a real NFC reader is needed, and this device has no NFC hardware set
        // up.
        assertEquals("NFC_UNSUPPORTED", console.pay(payload("testMode" to false)).getString("errorCode"))

        // The manager checks the permission itself too, for callers that did not ask for it.
        shadowOf(console.activity.application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        var result = ""
        // Called without the bridge and with an empty progress callback. The test reads result at
        // once, so the error must be delivered before startPayment returns.
        StripeTapToPayManager.startPayment(console.activity, payload(), {}, { result = it })
        assertEquals("LOCATION_PERMISSION_REQUIRED", JSONObject(result).getString("errorCode"))
    }

    @Test
    fun needsNfcOnAndAReaderOutsideTestMode() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(console.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(console.activity))
        nfc.setEnabled(false)
        assertEquals("NFC_DISABLED", console.pay(payload("testMode" to false)).getString("errorCode"))

        // Leaving testMode counts as another merchant, so the simulated reader is not reused; and
        // this machine has no NFC reader for discovery to find.
        nfc.setEnabled(true)
        assertTrue(console.pay(payload()).getBoolean("ok"))
        assertEquals("NO_TAP_READER", console.pay(payload("testMode" to false)).getString("errorCode"))
        // The NFC_DISABLED payment reported no stages and the test-mode payment reported four, so
        // drop(4) leaves only the last payment's stages.
        assertEquals(listOf("switching_merchant", "discovering"), console.stages().drop(4))
    }

    @Test
    fun failsPaymentWhenNoConnectionTokenCanBeHad() {
        // The server answers 401 with a JSON error, and the app passes that error's text through
        // as errorMessage.
        val wrongToken = console.pay(payload("accessToken" to "expired-token"))
        assertEquals("CONNECTION_TOKEN_PROVIDER_ERROR", wrongToken.getString("errorCode"))
        assertEquals("Invalid or missing access token", wrongToken.getString("errorMessage"))

        // The wrong path gets a plain "Not found" body, which is not JSON, so only the message
        // prefix is fixed.
        val notJson = console.pay(payload("supabaseUrl" to "${server.url}/wrong"))
        assertEquals("CONNECTION_TOKEN_PROVIDER_ERROR", notJson.getString("errorCode"))
        assertTrue(notJson.getString("errorMessage").startsWith("Failed to fetch Stripe Terminal connection token: "))

        // Without a URL no request can be made, and the failure reaches the page through the same
        // token-error code.
        val noUrl = console.pay(payload("supabaseUrl" to null))
        assertEquals("CONNECTION_TOKEN_PROVIDER_ERROR", noUrl.getString("errorCode"))
        assertEquals("Missing active RestoHub location credentials for Terminal token refresh.", noUrl.getString("errorMessage"))
    }

    @Test
    fun cancelsDiscoveryAndAwaitedTapAndOnClose() {
        console.bridge.startTapToPay(payload())
        // Cancelled while discovery still waits on the token request, so no reader is found first.
        console.bridge.cancelActivePayment()
        console.runUntil { console.results().size == 1 }

        console.bridge.startTapToPay(payload())
        // The Looper's clock stays still, so the simulated tap, posted with a delay, cannot fire
        // before the cancel.
        console.runUntil(clock = false) { "awaiting_tap" in console.stages() }
        console.bridge.cancelActivePayment()
        console.runUntil { console.results().size == 2 }

        console.bridge.startTapToPay(payload())
        // Stages accumulate across payments, so the third payment is awaiting its tap when the
        // count reaches two.
        console.runUntil(clock = false) { console.stages().count { it == "awaiting_tap" } == 2 }
        // Destroying the activity ends the awaited payment with the same CANCELED result as an
        // explicit cancel.
        console.controller.destroy()
        console.runUntil { console.results().size == 3 }

        assertEquals(listOf("CANCELED", "CANCELED", "CANCELED"), console.results().map { it.getString("errorCode") })
    }
}
