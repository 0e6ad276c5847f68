/*
 * Runs a Stripe Terminal Tap to Pay payment from a JSON request and reports each stage and the
 * final outcome as JSON strings through caller callbacks. startPayment validates the payload,
 * checks NFC and location permission, initializes the SDK once, and stores credentials in shared
 * volatile fields that the connection-token provider reads. It then either reuses a reader already
 * connected for the same merchant, location and mode, or disconnects, clears cached credentials,
 * discovers and connects a reader before processing. The token provider first hands out the
 * payload's one-shot secret, then POSTs to a connection_token function on its own executor.
 * activeCancelable holds the current discovery or processing handle so cancelActiveOperation can
 * stop it.
 */
package com.brasario.driver

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import androidx.core.content.ContextCompat
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ClearCachedCredentialsResult
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration
import com.stripe.stripeterminal.external.models.ConfirmPaymentIntentConfiguration
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.LocaleConfig
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TapToPayUpdateRequirement
import com.stripe.stripeterminal.external.models.TapUseCase
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object StripeTapToPayManager {
  /**
   * Handle for the in-flight discovery or processPaymentIntent; set back to null when those
   * finish, and null means there is nothing to cancel.
   */
  @Volatile
  private var activeCancelable: Cancelable? = null
  /**
   * Merchant identity of the current reader connection, compared in startPayment to decide reuse;
   * cleared on disconnect and before switching merchants.
   */
  @Volatile
  private var connectedStripeAccountId: String? = null
  @Volatile
  private var connectedStripeLocationId: String? = null
  @Volatile
  private var connectedLocationName: String? = null
  /**
   * Set only on a successful connect and not reset on disconnect, which is harmless because reuse
   * also requires a connected reader.
   */
  @Volatile
  private var connectedSimulated: Boolean = false
  /**
   * Written by startPayment and consumed by the first fetchConnectionToken call, which nulls it so
   * the next request goes to the network.
   */
  @Volatile
  private var oneShotTokenSecret: String? = null

  /**
   * From API 31 (S) onward coarse location is enough; older versions require fine location.
   * Example: on API 30 only ACCESS_FINE_LOCATION is checked.
   */
  fun hasLocationPermission(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    } else {
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    }
  }

  /**
   * Mirrors hasLocationPermission so a request for these permissions satisfies the later check;
   * below API 31 both are requested, with fine first.
   */
  fun requiredLocationPermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    } else {
      arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
      )
    }
  }

  /**
   * A null default NfcAdapter means the device has no NFC hardware, so hasNfc and nfcEnabled are
   * both false. Connection fields come from the last successful connect.
   */
  fun getDeviceCapabilitiesJson(context: Context): String {
    val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
    val hasNfc = nfcAdapter != null
    val nfcEnabled = nfcAdapter?.isEnabled == true
    val hasLocationPermission = hasLocationPermission(context)
    return JSONObject().apply {
      put("isNative", true)
      put("appVersion", "2.5.0")
      put("buildNumber", 250)
      put("sdkVersion", "6.0.0")
      put("androidApi", Build.VERSION.SDK_INT)
      put("hasNfc", hasNfc)
      put("nfcEnabled", nfcEnabled)
      put("hasLocationPermission", hasLocationPermission)
      // JSONObject.NULL keeps the key present with a JSON null; putting a Kotlin null would remove
      // the key instead.
      put("connectedLocationName", connectedLocationName ?: JSONObject.NULL)
      put("connectedStripeLocationId", connectedStripeLocationId ?: JSONObject.NULL)
    }.toString()
  }

  /**
   * Server credentials from the latest startPayment, used by tokenProvider for token refreshes
   * after the one-shot secret is spent; empty or zero until a payment starts.
   */
  @Volatile
  private var activeSupabaseUrl = ""

  @Volatile
  private var activeAccessToken = ""

  @Volatile
  private var activeLocationId = 0L

  @Volatile
  private var activeBusinessId = 0L

  /**
   * A single thread runs the blocking token requests off the SDK's calling thread, one at a time.
   */
  private val networkExecutor = Executors.newSingleThreadExecutor()

  /**
   * Registered once in Terminal.init, so it serves every later token request regardless of which
   * startPayment set the credentials.
   */
  private val tokenProvider = object : ConnectionTokenProvider {
    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
      // If there's an explicit one-shot secret from JS, use it immediately
      val oneShot = oneShotTokenSecret
      if (!oneShot.isNullOrBlank()) {
        // Cleared before the callback so the same secret is never handed to the SDK twice.
        oneShotTokenSecret = null
        callback.onSuccess(oneShot)
        return
      }

      // Trimming avoids a double slash: a base ending in "/" still yields
      // ".../functions/v1/connection_token".
      val supabaseUrl = activeSupabaseUrl.trimEnd('/')
      val accessToken = activeAccessToken
      val locationId = activeLocationId
      val businessId = activeBusinessId
      // businessId is optional here, but a blank URL, blank token or locationId of zero or below
      // fails at once without a network call.
      if (supabaseUrl.isEmpty() || accessToken.isEmpty() || locationId <= 0) {
        callback.onFailure(
          ConnectionTokenException("Missing active RestoHub location credentials for Terminal token refresh.")
        )
        return
      }

      // The callback is invoked from the executor thread, not from the thread that asked for the
      // token.
      networkExecutor.execute {
        var conn: HttpURLConnection? = null
        try {
          val url = URL("$supabaseUrl/functions/v1/connection_token")
          conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Exceeding either 15-second limit throws, and the catch below reports it as a token
            // failure.
            connectTimeout = 15000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $accessToken")
          }

          val body = JSONObject().apply {
            put("location_id", locationId)
            // business_id is sent only when positive. Example: locationId 12 and businessId 0 give
            // {"location_id":12}.
            if (businessId > 0) put("business_id", businessId)
          }.toString()

          OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(body)
            writer.flush()
          }

          val statusCode = conn.responseCode
          // Non-2xx responses are read from errorStream, which can be null; the text then becomes
          // empty.
          val stream = if (statusCode in 200..299) conn.inputStream else conn.errorStream
          val responseText = stream?.bufferedReader()?.use { it.readText() } ?: ""
          // JSONObject("") throws, so an empty or non-JSON body ends in the catch with the generic
          // "Failed to fetch" message.
          val json = JSONObject(responseText)

          // A 2xx response without "secret" also fails. Example: 500 with {} gives "HTTP 500
          // fetching connection token"; 401 with {"error":"denied"} gives "denied".
          if (statusCode in 200..299 && json.has("secret")) {
            callback.onSuccess(json.getString("secret"))
          } else {
            val error = json.optString("error", "HTTP $statusCode fetching connection token")
            callback.onFailure(ConnectionTokenException(error))
          }
        } catch (e: Exception) {
          callback.onFailure(
            ConnectionTokenException("Failed to fetch Stripe Terminal connection token: ${e.message}")
          )
        } finally {
          // Runs for success, failure and exceptions alike, releasing the connection each time.
          conn?.disconnect()
        }
      }
    }
  }

  /**
   * Both hooks ignore their events; connection state is tracked through the reader listener and
   * callbacks instead.
   */
  private val terminalListener = object : TerminalListener {
    override fun onConnectionStatusChange(status: ConnectionStatus) {
      // no-op diagnostic hook
    }

    override fun onPaymentStatusChange(status: PaymentStatus) {
      // no-op diagnostic hook
    }
  }

  /**
   * Update requirements are ignored; onDisconnect clears the merchant fields so the next
   * startPayment will not treat the lost reader as reusable.
   */
  private val tapToPayReaderListener = object : TapToPayReaderListener {
    override fun onUpdateRequirementsAvailable(requirements: List<TapToPayUpdateRequirement>) = Unit

    override fun onDisconnect(reason: DisconnectReason) {
      connectedStripeAccountId = null
      connectedStripeLocationId = null
      connectedLocationName = null
    }
  }

  @Synchronized
  private fun ensureInitialized(context: Context) {
    if (!Terminal.isInitialized()) {
      Terminal.init(
        context.applicationContext,
        LogLevel.ERROR,
        tokenProvider,
        terminalListener,
        null,
        LocaleConfig.HardcodedLocale.Builder("en-US").build()
      )
    }
  }

  /**
   * Ends each path in onResult with either {"ok":true,...} or an errorJson object; onProgress
   * receives stage and message JSON along the way.
   */
  fun startPayment(
    context: Context,
    payloadJson: String,
    onProgress: (String) -> Unit,
    onResult: (String) -> Unit
  ) {
    // A malformed payload is rejected before any shared state changes.
    val request = try {
      JSONObject(payloadJson)
    } catch (e: Exception) {
      onResult(errorJson("INVALID_PAYLOAD", "Invalid Tap to Pay request payload."))
      return
    }

    val tokenSecret = request.optString("connectionTokenSecret", "")
    val stripeAccountId = request.optString("stripeAccountId", "")
    val stripeLocationId = request.optString("stripeLocationId", "")
    val locationName = request.optString("locationName", "Restaurant Merchant")
    val locationId = request.optLong("locationId", 0L)
    val businessId = request.optLong("businessId", 0L)
    val paymentIntentClientSecret = request.optString("clientSecret", "")
    val testMode = request.optBoolean("testMode", false)
    val supabaseUrl = request.optString("supabaseUrl", "")
    val accessToken = request.optString("accessToken", "")

    // Only these four are required here; without supabaseUrl, accessToken and a positive
    // locationId, later token refreshes fail in tokenProvider.
    if (tokenSecret.isEmpty() || stripeAccountId.isEmpty() || stripeLocationId.isEmpty() || paymentIntentClientSecret.isEmpty()) {
      onResult(
        errorJson(
          "MISSING_FIELDS",
          "Missing Stripe Terminal merchant token or PaymentIntent client secret."
        )
      )
      return
    }

    // testMode uses a simulated reader, so the NFC checks are skipped, but location permission is
    // still required.
    if (!testMode) {
      val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
      if (nfcAdapter == null) {
        onResult(errorJson("NFC_UNSUPPORTED", "This Android device does not have NFC hardware required for Tap to Pay."))
        return
      }
      if (!nfcAdapter.isEnabled) {
        onResult(errorJson("NFC_DISABLED", "NFC is turned off. Please enable NFC in Android Settings and try again."))
        return
      }
    }

    if (!hasLocationPermission(context)) {
      onResult(errorJson("LOCATION_PERMISSION_REQUIRED", "Location permission is required by Stripe Terminal to accept Tap to Pay payments."))
      return
    }

    // Initialization errors are reported as TERMINAL_INIT_FAILED, with a fixed message when the
    // exception has none.
    try {
      ensureInitialized(context)
    } catch (e: Exception) {
      onResult(errorJson("TERMINAL_INIT_FAILED", e.message ?: "Failed to initialize Stripe Terminal SDK."))
      return
    }

    // Credentials are stored before any connect or discovery, since those may request a token that
    // tokenProvider builds from these fields.
    activeSupabaseUrl = supabaseUrl
    activeAccessToken = accessToken
    activeLocationId = locationId
    activeBusinessId = businessId
    // The payload's secret serves the next token request; later requests go to the connection_token function.
    oneShotTokenSecret = tokenSecret

    val terminal = Terminal.getInstance()
    val connectedReader = terminal.connectedReader
    // All four must match to reuse the reader. Example: same account and location but a different
    // testMode goes through disconnect and reconnect.
    val sameMerchantAlreadyConnected =
      connectedReader != null &&
        connectedStripeAccountId == stripeAccountId &&
        connectedStripeLocationId == stripeLocationId &&
        connectedSimulated == testMode

    // Skips discovery and credential clearing; the one-shot secret stays stored and is served by
    // the next token request instead.
    if (sameMerchantAlreadyConnected) {
      retrieveAndProcessPayment(
        paymentIntentClientSecret = paymentIntentClientSecret,
        locationName = locationName,
        onProgress = onProgress,
        onResult = onResult
      )
      return
    }

    // Local wrapper capturing this request's values so both branches start the new connection the
    // same way.
    fun discoverConnectAndPay() {
      discoverConnectAndPay(
        stripeAccountId = stripeAccountId,
        stripeLocationId = stripeLocationId,
        locationName = locationName,
        isSimulated = testMode,
        paymentIntentClientSecret = paymentIntentClientSecret,
        onProgress = onProgress,
        onResult = onResult
      )
    }

    if (connectedReader != null) {
      // Graceful transition: disconnect the current merchant, wipe cached credentials, then connect to the new one.
      onProgress(progressJson("switching_merchant", "Switching merchant reader to $locationName..."))
      terminal.disconnectReader(object : Callback {
        override fun onSuccess() {
          // Clear local states
          connectedStripeAccountId = null
          connectedStripeLocationId = null
          connectedLocationName = null

          // Clear cached credentials so that the SDK flushes all previous merchant-bound tokens
          val clearResult = terminal.clearCachedCredentials()
          // The reader is already disconnected and local fields cleared, so a clear failure ends
          // the request with no reader connected.
          when (clearResult) {
            is ClearCachedCredentialsResult.Success -> {
              discoverConnectAndPay()
            }
            is ClearCachedCredentialsResult.Failure -> {
              onResult(errorJson("CLEAR_CREDENTIALS_FAILED", clearResult.error.errorMessage))
            }
          }
        }

        override fun onFailure(e: TerminalException) {
          // On disconnect failure the old reader and merchant fields are left untouched and no new
          // connection is attempted.
          onResult(errorJson(e.errorCode.name, e.errorMessage))
        }
      })
      return
    } else {
      // No currently connected reader, clear credentials before connecting to the new merchant to prevent stale keys.
      val clearResult = terminal.clearCachedCredentials()
      // On success the following discovery and connect request a token, which the one-shot secret
      // set above supplies.
      when (clearResult) {
        is ClearCachedCredentialsResult.Success -> {
          discoverConnectAndPay()
        }
        is ClearCachedCredentialsResult.Failure -> {
          onResult(errorJson("CLEAR_CREDENTIALS_FAILED", clearResult.error.errorMessage))
        }
      }
    }
  }

  /**
   * Chains discover, connect, then retrieveAndProcessPayment; merchant fields are recorded only
   * once connect succeeds.
   */
  private fun discoverConnectAndPay(
    stripeAccountId: String,
    stripeLocationId: String,
    locationName: String,
    isSimulated: Boolean,
    paymentIntentClientSecret: String,
    onProgress: (String) -> Unit,
    onResult: (String) -> Unit
  ) {
    val terminal = Terminal.getInstance()
    onProgress(
      progressJson(
        "discovering",
        if (isSimulated) "Starting simulated Tap to Pay reader for $locationName..." else "Initializing NFC Tap to Pay for $locationName..."
      )
    )

    // isSimulated carries testMode into discovery, which selects the simulated reader.
    val discoveryConfiguration = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(isSimulated)
    // Captured by both the listener and the completion callback; only the first reported reader is
    // kept.
    var discoveredReader: Reader? = null

    val cancelable = terminal.discoverReaders(
      discoveryConfiguration,
      object : DiscoveryListener {
        override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
          // Later updates are ignored once a reader is chosen, even if the list changes.
          if (discoveredReader == null && readers.isNotEmpty()) {
            discoveredReader = readers.first()
          }
        }
      },
      object : Callback {
        // Discovery finishing with no reader seen yields NO_TAP_READER instead of a connect
        // attempt.
        override fun onSuccess() {
          activeCancelable = null
          val reader = discoveredReader
          if (reader == null) {
            onResult(errorJson("NO_TAP_READER", "No compatible Tap to Pay reader found on this Android device."))
            return
          }

          onProgress(progressJson("connecting", "Connecting to $locationName Stripe merchant..."))
          // Connects for the Pay use case at stripeLocationId and attaches tapToPayReaderListener,
          // whose onDisconnect clears the merchant fields.
          val connectionConfiguration = ConnectionConfiguration.TapToPayConnectionConfiguration(
            TapUseCase.Pay(stripeLocationId),
            true,
            tapToPayReaderListener
          )

          terminal.connectReader(
            reader,
            connectionConfiguration,
            object : ReaderCallback {
              // Recording identity only here means a failed connect leaves the fields null, so the
              // next call will not reuse the reader.
              override fun onSuccess(reader: Reader) {
                connectedStripeAccountId = stripeAccountId
                connectedStripeLocationId = stripeLocationId
                connectedLocationName = locationName
                connectedSimulated = isSimulated
                retrieveAndProcessPayment(
                  paymentIntentClientSecret = paymentIntentClientSecret,
                  locationName = locationName,
                  onProgress = onProgress,
                  onResult = onResult
                )
              }

              override fun onFailure(e: TerminalException) {
                onResult(errorJson(e.errorCode.name, e.errorMessage))
              }
            }
          )
        }

        override fun onFailure(e: TerminalException) {
          activeCancelable = null
          onResult(errorJson(e.errorCode.name, e.errorMessage))
        }
      }
    )

    // Stored so cancelActiveOperation can stop discovery; the callbacks above set it back to null
    // when discovery ends.
    activeCancelable = cancelable
  }

  /**
   * Retrieves the intent by client secret, then collects and confirms it in one
   * processPaymentIntent call, whose handle becomes cancellable.
   */
  private fun retrieveAndProcessPayment(
    paymentIntentClientSecret: String,
    locationName: String,
    onProgress: (String) -> Unit,
    onResult: (String) -> Unit
  ) {
    val terminal = Terminal.getInstance()
    onProgress(progressJson("retrieving_intent", "Preparing contactless card reader for $locationName..."))

    terminal.retrievePaymentIntent(
      paymentIntentClientSecret,
      object : PaymentIntentCallback {
        override fun onSuccess(paymentIntent: PaymentIntent) {
          onProgress(progressJson("awaiting_tap", "Ready for Tap! Hold customer contactless card, Apple Pay, or Google Pay near NFC sensor..."))

          // Default configurations; no collection or confirmation options are changed.
          val collectConfig = CollectPaymentIntentConfiguration.Builder().build()
          val confirmConfig = ConfirmPaymentIntentConfiguration.Builder().build()

          val processCancelable = terminal.processPaymentIntent(
            paymentIntent,
            collectConfig,
            confirmConfig,
            object : PaymentIntentCallback {
              override fun onSuccess(processedIntent: PaymentIntent) {
                activeCancelable = null
                // Missing card-present details produce brand "Contactless" and an empty last4
                // rather than omitted keys.
                val cardDetails = processedIntent.paymentMethod?.cardPresentDetails
                val cardBrand = cardDetails?.brand ?: "Contactless"
                val cardLast4 = cardDetails?.last4 ?: ""

                val result = JSONObject().apply {
                  put("ok", true)
                  put("intentId", processedIntent.id ?: "")
                  // status is the enum constant's name, or empty when the intent has no status.
                  put("status", processedIntent.status?.name ?: "")
                  put("cardBrand", cardBrand)
                  put("cardLast4", cardLast4)
                }
                onResult(result.toString())
              }

              override fun onFailure(e: TerminalException) {
                activeCancelable = null
                onResult(errorJson(e.errorCode.name, e.errorMessage))
              }
            }
          )
          // Replaces the discovery handle, if any, so a cancel now targets payment collection.
          activeCancelable = processCancelable
        }

        override fun onFailure(e: TerminalException) {
          onResult(errorJson(e.errorCode.name, e.errorMessage))
        }
      }
    )
  }

  /**
   * The field is nulled before cancel so a repeated call finds nothing; both outcomes of cancel
   * are ignored.
   */
  fun cancelActiveOperation() {
    val cancelable = activeCancelable
    if (cancelable != null) {
      activeCancelable = null
      cancelable.cancel(object : Callback {
        override fun onSuccess() {
          // Cancel successful
        }

        override fun onFailure(e: TerminalException) {
          // Cancel failed but operation resource is already released
        }
      })
    }
  }

  /**
   * Progress messages have no "ok" key, which sets them apart from final results.
   */
  private fun progressJson(stage: String, message: String): String {
    return JSONObject().apply {
      put("stage", stage)
      put("message", message)
    }.toString()
  }

  /**
   * errorCode is either a local constant such as MISSING_FIELDS or the SDK error code's enum name.
   */
  private fun errorJson(errorCode: String, errorMessage: String): String {
    return JSONObject().apply {
      put("ok", false)
      put("errorCode", errorCode)
      put("errorMessage", errorMessage)
    }.toString()
  }
}
