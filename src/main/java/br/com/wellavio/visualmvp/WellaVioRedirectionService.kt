/*
 * Intercepts each outgoing call, records a masked number, and either lets the call go through
 * unchanged or cancels it after showing a visual overlay. A bypass entry, a non-interactive
 * request or missing overlay permission releases the call at once. Otherwise a background lookup
 * races a main-thread deadline, and a shared AtomicBoolean lets only the first of them answer the
 * call.
 */
package br.com.wellavio.visualmvp

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.CallRedirectionService
import android.telecom.PhoneAccountHandle

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class WellaVioRedirectionService : CallRedirectionService() {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onPlaceCall(
        handle: Uri,
        initialPhoneAccount: PhoneAccountHandle,
        allowInteractiveResponse: Boolean
    ) {
        val phoneNumber = handle.schemeSpecificPart.orEmpty()
        val maskedNumber = CallDiagnostics.maskedNumber(phoneNumber)

        CallDiagnostics.record(this, "Chamada recebida $maskedNumber")

        // Checked before the interaction and permission checks, so a number that passes here skips
        // the overlay path entirely.
        if (CallBypass.consume(this, phoneNumber)) {
            CallDiagnostics.record(this, "Continuacao liberada $maskedNumber")
            placeCallUnmodified()
            return
        }

        if (!allowInteractiveResponse) {
            CallDiagnostics.record(this, "Modo sem interacao; ligacao liberada")
            placeCallUnmodified()
            return
        }

        if (!Settings.canDrawOverlays(this)) {
            CallDiagnostics.record(this, "Sobreposicao sem permissao; ligacao liberada")
            placeCallUnmodified()
            return
        }

        // Whichever of the deadline runnable or the lookup callback flips this first sends the
        // reply; the later one does nothing.
        val responded = AtomicBoolean(false)

        // Lets the call through unchanged if the lookup does not answer in time
        val failOpen = Runnable {
            if (responded.compareAndSet(false, true)) {
                CallDiagnostics.record(this, "API excedeu 1,8 s; ligacao liberada")
                placeCallUnmodified()
            }
        }

        // The deadline is posted before the lookup starts, so it counts from here: 1,800 ms later
        // the call is released unless a result has already been handled.
        mainHandler.postDelayed(failOpen, LOOKUP_DEADLINE_MS)

        executor.execute {
            val result = ResolverClient.resolve(phoneNumber)

            // Running on the main looper, the same thread as failOpen, keeps the claim and the
            // removal below ordered against the deadline.
            mainHandler.post {
                if (!responded.compareAndSet(false, true)) {
                    return@post
                }

                mainHandler.removeCallbacks(failOpen)

                if (result == null || !result.enabled) {
                    CallDiagnostics.record(
                        this,
                        if (result == null) {
                            "API indisponivel; ligacao liberada"
                        } else {
                            "Numero sem experiencia; ligacao liberada"
                        }
                    )
                    placeCallUnmodified()
                    return@post
                }

                // Uses the dialed number when the lookup returns a blank one.
                val shown = VisualOverlay.show(
                    this,
                    result.rawJson,
                    result.phoneNumber.ifBlank { phoneNumber }
                )

                if (shown) {
                    CallDiagnostics.record(this, "Experiencia exibida $maskedNumber")
                    // The call is cancelled only after the overlay reports it was shown.
                    cancelCall()
                } else {
                    CallDiagnostics.record(this, "Falha ao exibir; ligacao liberada")
                    placeCallUnmodified()
                }
            }
        }
    }

    companion object {
        private const val LOOKUP_DEADLINE_MS = 1_800L
        private val executor = Executors.newCachedThreadPool()
    }
}
