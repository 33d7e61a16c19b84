/*
 * Stores one phone number, reduced to its digits, as allowed for a short window and checks it
 * once. arm writes the number with an expiry 20 seconds ahead on the elapsed-realtime clock, which
 * counts from boot and ignores wall-clock changes; consume reads and clears the entry, so each arm
 * permits at most one matching check.
 */
package br.com.wellavio.visualmvp

import android.content.Context
import android.os.SystemClock

internal object CallBypass {
    private const val PREFS = "wellavio_call_bypass"
    private const val KEY_NUMBER = "number"
    private const val KEY_EXPIRES = "expires"
    private const val TTL_MS = 20_000L

    fun arm(context: Context, phoneNumber: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_NUMBER, normalize(phoneNumber))
            .putLong(KEY_EXPIRES, SystemClock.elapsedRealtime() + TTL_MS)
            .apply()
    }

    // Single use: the stored entry is cleared whether or not it matched.
    fun consume(context: Context, phoneNumber: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val allowedNumber = prefs.getString(KEY_NUMBER, null)
        val expiresAt = prefs.getLong(KEY_EXPIRES, 0L)
        prefs.edit().clear().apply()
        // Both sides are digits only, so "+55 (11) 98765-4321" matches "5511987654321"; an arm at
        // 1000 ms elapsed passes until 21000 ms.
        return allowedNumber == normalize(phoneNumber) && expiresAt >= SystemClock.elapsedRealtime()
    }

    private fun normalize(value: String): String = value.filter { it.isDigit() }
}
