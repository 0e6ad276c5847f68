// Stand-in for the app's backend function `connection_token` (a Supabase edge function that is not
// part of this project): it hands out Stripe Terminal connection tokens to the one access token it
// was started with, on the JDK's own HTTP server.
package supabase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

class ConnectionTokenServer(private val accessToken: String, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

  val url: String
    get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use { respond(it) } }
    server.start()
  }

  private fun respond(exchange: HttpExchange) {
    val (status, body) = when {
      exchange.requestURI.path != "/functions/v1/connection_token" -> 404 to "Not found"
      exchange.requestMethod != "POST" -> 405 to "Method not allowed"
      exchange.requestHeaders.getFirst("Authorization") != "Bearer $accessToken" ->
        401 to errorJson("Invalid or missing access token")
      locationId(exchange) <= 0 -> 400 to errorJson("location_id must be a positive number")
      else -> 200 to JSONObject().put("secret", "pst_test_" + UUID.randomUUID().toString().replace("-", "")).toString()
    }
    val bytes = body.toByteArray()
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun locationId(exchange: HttpExchange): Long = try {
    JSONObject(exchange.requestBody.reader().readText()).optLong("location_id", 0L)
  } catch (e: Exception) {
    0L
  }

  private fun errorJson(message: String) = JSONObject().put("error", message).toString()

  override fun close() = server.stop(0)
}

// Usage: ConnectionTokenServerKt <port> <access token>
fun main(args: Array<String>) {
  val server = ConnectionTokenServer(args[1], args[0].toInt())
  println("connection_token stand-in at ${server.url}/functions/v1/connection_token")
}
