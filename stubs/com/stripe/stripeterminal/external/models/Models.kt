// Stand-in for the Stripe Terminal SDK's models, with only the members the app and the stand-in
// Terminal use.
package com.stripe.stripeterminal.external.models

import com.stripe.stripeterminal.external.callable.TapToPayReaderListener

sealed class ClearCachedCredentialsResult {
  object Success : ClearCachedCredentialsResult()
  class Failure(val error: TerminalException) : ClearCachedCredentialsResult()
}

class CollectPaymentIntentConfiguration private constructor() {
  class Builder {
    fun build() = CollectPaymentIntentConfiguration()
  }
}

class ConfirmPaymentIntentConfiguration private constructor() {
  class Builder {
    fun build() = ConfirmPaymentIntentConfiguration()
  }
}

sealed class ConnectionConfiguration {
  class TapToPayConnectionConfiguration(
    val useCase: TapUseCase,
    val autoReconnectOnUnexpectedDisconnect: Boolean,
    val tapToPayReaderListener: TapToPayReaderListener
  ) : ConnectionConfiguration()
}

sealed class DiscoveryConfiguration {
  class TapToPayDiscoveryConfiguration(val isSimulated: Boolean) : DiscoveryConfiguration()
}

sealed class TapUseCase {
  class Pay(val locationId: String) : TapUseCase()
}

sealed class LocaleConfig {
  class HardcodedLocale(val languageTag: String) : LocaleConfig() {
    class Builder(private val languageTag: String) {
      fun build() = HardcodedLocale(languageTag)
    }
  }
}

enum class ConnectionStatus { NOT_CONNECTED, CONNECTED }

// The stand-in reports no payment status and no update requirements; the types exist for the
// listener signatures.
enum class PaymentStatus

class TapToPayUpdateRequirement

enum class DisconnectReason { DISCONNECT_REQUESTED }

enum class PaymentIntentStatus { REQUIRES_PAYMENT_METHOD, SUCCEEDED }

class CardPresentDetails(val brand: String?, val last4: String?)

class PaymentMethod(val cardPresentDetails: CardPresentDetails?)

class PaymentIntent(val id: String?, val status: PaymentIntentStatus?, val paymentMethod: PaymentMethod?)

/**
 * An empty class in this stub, whereas the SDK's Reader carries details such as its serial number
 * and device type.
 */
class Reader

/**
 * This stub has only six codes; the SDK's enum has many more.
 */
enum class TerminalErrorCode {
  CANCELED,
  CANCEL_FAILED,
  CONNECTION_TOKEN_PROVIDER_ERROR,
  INVALID_CLIENT_SECRET,
  NOT_CONNECTED_TO_READER,
  READER_CONNECTED
}

class TerminalException(val errorCode: TerminalErrorCode, val errorMessage: String) : Exception(errorMessage)

class ConnectionTokenException(message: String) : Exception(message)
