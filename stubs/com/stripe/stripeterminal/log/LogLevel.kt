// Stand-in for the Stripe Terminal SDK's log level; the stand-in Terminal logs nothing.
package com.stripe.stripeterminal.log

enum class LogLevel {
  ERROR
}
