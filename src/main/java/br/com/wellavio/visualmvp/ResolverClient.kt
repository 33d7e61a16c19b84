package br.com.wellavio.visualmvp

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Asks the backend whether a number has a visual experience: GET <base>/resolve?number=<number>. */
object ResolverClient {
    /** JVM system property that points the app at another backend, such as the replacement in stubs/. */
    const val BASE_URL_PROPERTY = "wellavio.api.base"
    private const val TIMEOUT_MS = 5_000

    class Result(val enabled: Boolean, val phoneNumber: String, val rawJson: String)

    // Null when the backend can't be reached, answers with an error status or with a body that
    // isn't JSON.
    fun resolve(phoneNumber: String): Result? = runCatching {
        val base = System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.WELLAVIO_API_BASE_URL
        val url = URL("${base.trimEnd('/')}/resolve?number=${URLEncoder.encode(phoneNumber, "UTF-8")}")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            Result(json.optBoolean("enabled"), json.optString("phoneNumber"), body)
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}
