// Stand-in for the Stripe Terminal SDK's Terminal. Stripe's servers and a phone's NFC reader can't be
// had here, so it simulates a Tap to Pay reader: every result is posted to the main Looper, and each
// discovery and connect spends a fresh token from the app's ConnectionTokenProvider.
package com.stripe.stripeterminal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.CardPresentDetails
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
import com.stripe.stripeterminal.external.models.PaymentIntentStatus
import com.stripe.stripeterminal.external.models.PaymentMethod
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel

class Terminal private constructor(
  private val tokenProvider: ConnectionTokenProvider,
  private val listener: TerminalListener
) {
  private val main = Handler(Looper.getMainLooper())
  // State below is touched on the main Looper only.
  private var readerListener: TapToPayReaderListener? = null

  var connectedReader: Reader? = null
    private set

  companion object {
    private const val SIMULATED_TAP_DELAY_MS = 1000L

    @Volatile
    private var instance: Terminal? = null

    fun isInitialized() = instance != null

    // The offline listener and the locale are accepted for the real signature; the stand-in has no
    // offline mode and no reader screen.
    fun init(
      context: Context,
      logLevel: LogLevel,
      tokenProvider: ConnectionTokenProvider,
      listener: TerminalListener,
      offlineListener: Any?,
      localeConfig: LocaleConfig
    ) {
      instance = Terminal(tokenProvider, listener)
    }

    fun getInstance(): Terminal = instance ?: throw IllegalStateException("Terminal.init has not been called.")
  }

  fun discoverReaders(config: DiscoveryConfiguration, discoveryListener: DiscoveryListener, callback: Callback): Cancelable {
    val step = Step(callback::onFailure)
    withToken(step) {
      // This machine has no NFC reader, so only a simulated one can be found.
      val simulated = (config as DiscoveryConfiguration.TapToPayDiscoveryConfiguration).isSimulated
      discoveryListener.onUpdateDiscoveredReaders(if (simulated) listOf(Reader()) else emptyList())
      step.finish { callback.onSuccess() }
    }
    return step
  }

  fun connectReader(reader: Reader, config: ConnectionConfiguration, callback: ReaderCallback) {
    val step = Step(callback::onFailure)
    withToken(step) {
      step.finish {
        connectedReader = reader
        readerListener = (config as ConnectionConfiguration.TapToPayConnectionConfiguration).tapToPayReaderListener
        listener.onConnectionStatusChange(ConnectionStatus.CONNECTED)
        callback.onSuccess(reader)
      }
    }
  }

  fun disconnectReader(callback: Callback) {
    val step = Step(callback::onFailure)
    if (connectedReader == null) {
      step.fail(TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected."))
      return
    }
    step.finish {
      connectedReader = null
      listener.onConnectionStatusChange(ConnectionStatus.NOT_CONNECTED)
      readerListener?.onDisconnect(DisconnectReason.DISCONNECT_REQUESTED)
      readerListener = null
      callback.onSuccess()
    }
  }

  // Nothing is cached here (each step asks for a new token); only a connected reader refuses.
  fun clearCachedCredentials(): ClearCachedCredentialsResult {
    if (connectedReader != null) {
      return ClearCachedCredentialsResult.Failure(
        TerminalException(TerminalErrorCode.READER_CONNECTED, "Disconnect the reader before clearing credentials.")
      )
    }
    return ClearCachedCredentialsResult.Success
  }

  fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) {
    val step = Step(callback::onFailure)
    // A client secret is "<intent id>_secret_<secret>".
    val id = clientSecret.substringBefore("_secret_", "")
    if (id.isEmpty()) {
      step.fail(TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET, "Invalid PaymentIntent client secret."))
      return
    }
    step.finish { callback.onSuccess(PaymentIntent(id, PaymentIntentStatus.REQUIRES_PAYMENT_METHOD, null)) }
  }

  fun processPaymentIntent(
    paymentIntent: PaymentIntent,
    collectConfig: CollectPaymentIntentConfiguration,
    confirmConfig: ConfirmPaymentIntentConfiguration,
    callback: PaymentIntentCallback
  ): Cancelable {
    val step = Step(callback::onFailure)
    if (connectedReader == null) {
      step.fail(TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected."))
      return step
    }
    // The simulated card is tapped after a delay, so a cancel can come first.
    step.finish(SIMULATED_TAP_DELAY_MS) {
      val card = PaymentMethod(CardPresentDetails("visa", "4242"))
      callback.onSuccess(PaymentIntent(paymentIntent.id, PaymentIntentStatus.SUCCEEDED, card))
    }
    return step
  }

  // Asks the app for a new connection token; a failure ends the step.
  private fun withToken(step: Step, next: () -> Unit) {
    tokenProvider.fetchConnectionToken(object : ConnectionTokenCallback {
      override fun onSuccess(token: String) = step.then(action = next)

      override fun onFailure(e: ConnectionTokenException) =
        step.fail(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.message.orEmpty()))
    })
  }

  // One asynchronous operation: it ends once, by finishing, failing or being cancelled.
  private inner class Step(private val onFailure: (TerminalException) -> Unit) : Cancelable {
    private var done = false

    fun then(delayMs: Long = 0, action: () -> Unit) {
      main.postDelayed({ if (!done) action() }, delayMs)
    }

    fun finish(delayMs: Long = 0, action: () -> Unit) = then(delayMs) {
      done = true
      action()
    }

    fun fail(e: TerminalException) = finish { onFailure(e) }

    override fun cancel(callback: Callback) {
      main.post {
        if (done) {
          callback.onFailure(TerminalException(TerminalErrorCode.CANCEL_FAILED, "The operation has already ended."))
        } else {
          done = true
          onFailure(TerminalException(TerminalErrorCode.CANCELED, "The operation was canceled."))
          callback.onSuccess()
        }
      }
    }
  }
}
