package br.com.wellavio.visualmvp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The tests' own backend on the loopback address: answers every /resolve with [status] and [body]
 * (after [release] opens, when set) and points ResolverClient at itself. Closed, it is a backend
 * that is down.
 */
class TestBackend(private val body: String, private val status: Int = 200) : AutoCloseable {
    val queries = CopyOnWriteArrayList<String>()
    var release: CountDownLatch? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/resolve") { exchange ->
            queries.add(exchange.requestURI.rawQuery)
            release?.await(10, TimeUnit.SECONDS)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty(ResolverClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    override fun close() = server.stop(0)

    companion object {
        const val KNOWN = """{"enabled": true, "phoneNumber": "+5511900000000", "brand": "DocDetran",
            "title": "Atendimento DocDetran", "actions": [
            {"type": "call", "label": "Continuar ligação", "target": "tel:+5511900000000", "icon": "phone"},
            {"type": "link", "label": "Consultar débitos", "target": "https://docdetran.example/debitos"}]}"""
        const val UNKNOWN = """{"enabled": false}"""

        /** Points ResolverClient at a port that nothing answers on. */
        fun down() = TestBackend("").apply { close() }
    }
}

/** Runs the main looper until [done] holds, while the app's worker threads answer. */
fun waitUntil(done: () -> Boolean) {
    repeat(1_000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

fun click(view: View, label: String) = views(view).filterIsInstance<Button>().single { it.text == label }.performClick()
