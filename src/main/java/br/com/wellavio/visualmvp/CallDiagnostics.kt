/*
 * Keeps a single diagnostic summary string in private preferences, each record replacing the last,
 * and masks phone numbers for it.
 */
package br.com.wellavio.visualmvp

import android.content.Context

object CallDiagnostics {
    private const val PREFS = "wellavio_call_diagnostics"
    private const val KEY_SUMMARY = "summary"

    fun record(context: Context, summary: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SUMMARY, summary)
            .apply()
    }

    fun read(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SUMMARY, null)

    fun maskedNumber(phoneNumber: String): String {
        val digits = phoneNumber.filter(Char::isDigit)
        // Keeps only the last four digits: "+55 11 98765-4321" gives "...4321", while four or
        // fewer digits come back unmasked.
        return if (digits.length > 4) "..." + digits.takeLast(4) else digits
    }
}
