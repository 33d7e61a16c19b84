/*
 * Shows an experience screen, even over the lock screen, built from JSON in the launching intent,
 * and routes its actions either to a phone call or to a web link. render runs on create and on
 * each new intent; an intent without JSON, or JSON that ExperienceContent.build turns into no
 * view, closes the screen. A call action arms CallBypass for the dialed number before starting the
 * call, and clears it again if the call cannot be started.
 */
package br.com.wellavio.visualmvp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import java.util.Locale

class ExperienceActivity : Activity() {
    private lateinit var phoneNumber: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        render(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the intent being shown, so later reads see the
        // newest extras.
        setIntent(intent)
        render(intent)
    }

    private fun render(intent: Intent) {
        val json = intent.getStringExtra(EXTRA_EXPERIENCE_JSON) ?: run {
            finish()
            return
        }
        phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER).orEmpty()
        ExperienceContent.build(
            this,
            json,
            { type, target ->
                if (type == "call") continueCall(target) else openExternal(target)
            },
            ::finish,
        )?.let { setContentView(it) } ?: finish()
    }

    private fun openExternal(target: String) {
        val uri = runCatching { Uri.parse(target) }.getOrNull() ?: return
        // Only http and https targets open; a null or other scheme returns silently, and a missing
        // handler is swallowed by runCatching.
        if (uri.scheme?.lowercase(Locale.ROOT) !in EXTERNAL_SCHEMES) return
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }

    private fun continueCall(target: String) {
        val parsed = runCatching { Uri.parse(target) }.getOrNull()
        val fallback = phoneNumber.filter(Char::isDigit)
        // Use the supplied tel: target only if it carries digits; otherwise dial the incoming number.
        val uri = if (parsed?.scheme.equals("tel", true) && parsed?.schemeSpecificPart?.any(Char::isDigit) == true) {
            parsed
        } else {
            if (fallback.isBlank()) return
            // The fallback dials the incoming digits, with a leading plus only if the incoming
            // number had one: "(11) 98765-4321" becomes tel:11987654321, "+55 11 ..." tel:+5511....
            Uri.fromParts("tel", if (phoneNumber.trimStart().startsWith('+')) "+$fallback" else fallback, null)
        }
        val number = uri.schemeSpecificPart.orEmpty()
        CallBypass.arm(this, number)
        // With CALL_PHONE granted the call starts directly; otherwise the dialer opens with the
        // number filled in.
        val action = if (checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent.ACTION_CALL
        } else Intent.ACTION_DIAL
        try {
            startActivity(Intent(action, uri))
            finish()
        } catch (e: Exception) {
            CallBypass.consume(this, number)
        }
    }

    companion object {
        const val EXTRA_EXPERIENCE_JSON = "experience_json"
        const val EXTRA_PHONE_NUMBER = "phone_number"
        private val EXTERNAL_SCHEMES = setOf("http", "https")
    }
}
