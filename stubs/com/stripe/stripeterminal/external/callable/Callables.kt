// Stand-in for the Stripe Terminal SDK's callback interfaces, with only the members the app uses.
package com.stripe.stripeterminal.external.callable

import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TapToPayUpdateRequirement
import com.stripe.stripeterminal.external.models.TerminalException

interface Callback {
  fun onSuccess()
  fun onFailure(e: TerminalException)
}

/**
 * The stub has only cancel; the SDK's Cancelable also reports through isCompleted whether the
 * operation has ended.
 */
interface Cancelable {
  fun cancel(callback: Callback)
}

interface ConnectionTokenCallback {
  fun onSuccess(token: String)
  fun onFailure(e: ConnectionTokenException)
}

interface ConnectionTokenProvider {
  fun fetchConnectionToken(callback: ConnectionTokenCallback)
}

interface DiscoveryListener {
  fun onUpdateDiscoveredReaders(readers: List<Reader>)
}

interface PaymentIntentCallback {
  fun onSuccess(paymentIntent: PaymentIntent)
  fun onFailure(e: TerminalException)
}

interface ReaderCallback {
  fun onSuccess(reader: Reader)
  fun onFailure(e: TerminalException)
}

interface TapToPayReaderListener {
  fun onUpdateRequirementsAvailable(requirements: List<TapToPayUpdateRequirement>)
  fun onDisconnect(reason: DisconnectReason)
}

interface TerminalListener {
  fun onConnectionStatusChange(status: ConnectionStatus)
  fun onPaymentStatusChange(status: PaymentStatus)
}
