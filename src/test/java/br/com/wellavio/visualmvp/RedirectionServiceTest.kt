/*
 * Places calls through the call redirection service's binder, as the telecom system would, and
 * records which decision the service reports: cancel after showing the experience, or let the call
 * through unmodified. TestBackend answers the lookups and counts them, the main looper is advanced
 * to test the lookup deadline and the window in which a call continued from the experience passes,
 * and CallDiagnostics shows the recorded reason.
 */
package br.com.wellavio.visualmvp

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.CallRedirectionService
import android.telecom.PhoneAccountHandle
import com.android.internal.telecom.ICallRedirectionAdapter
import com.android.internal.telecom.ICallRedirectionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class RedirectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A thread-safe list, since the service may report its decision from a worker thread while the
     * test reads it.
     */
    private val outcomes = CopyOnWriteArrayList<String>()
    private val telecom = object : ICallRedirectionAdapter.Stub() {
        override fun cancelCall() { outcomes.add("cancel") }
        override fun placeCallUnmodified() { outcomes.add("unmodified") }
        override fun redirectCall(handle: Uri, account: PhoneAccountHandle, confirmFirst: Boolean) { outcomes.add("redirect") }
    }

    /**
     * Overlay permission is granted by default; only the no-overlay case takes it away.
     */
    @Before
    fun grantOverlay() = ShadowSettings.setCanDrawOverlays(true)

    /** Binds the service and places a call as the telecom system does. */
    private fun place(number: String, interactive: Boolean = true) {
        outcomes.clear()
        val service = Robolectric.buildService(WellaVioRedirectionService::class.java).create().get()
        // Within one process asInterface returns the local stub, so placeCall runs directly on the
        // service.
        ICallRedirectionService.Stub.asInterface(service.onBind(Intent(CallRedirectionService.SERVICE_INTERFACE)))
            .placeCall(telecom, Uri.fromParts("tel", number, null), PhoneAccountHandle(ComponentName(app, "Sim"), "1"), interactive)
    }

    /**
     * place returns before a decision; this waits for the first one and returns a copy.
     */
    private fun placeCall(number: String, interactive: Boolean = true): List<String> {
        place(number, interactive)
        waitUntil { outcomes.isNotEmpty() }
        return outcomes.toList()
    }

    private fun lastAttempt() = CallDiagnostics.read(app)

    @Test
    fun knownNumberShowsTheExperienceAndCancelsTheCall() {
        TestBackend(TestBackend.KNOWN).use {
            assertEquals(listOf("cancel"), placeCall("+55 11 90000-0000"))
            // URLEncoder turns the dialled text into the query: the plus becomes %2B and each
            // space becomes +.
            assertEquals("number=%2B55+11+90000-0000", it.queries.single())
        }
        // Only the last four digits appear in the recorded text.
        assertEquals("Experiencia exibida ...0000", lastAttempt())
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(ExperienceActivity::class.java.name, shown.component?.className)
        assertEquals(TestBackend.KNOWN, shown.getStringExtra(ExperienceActivity.EXTRA_EXPERIENCE_JSON))
        // The extra carries the backend's phoneNumber, not the dialled text with spaces.
        assertEquals("+5511900000000", shown.getStringExtra(ExperienceActivity.EXTRA_PHONE_NUMBER))
    }

    @Test
    fun unknownNumberOrDownBackendLetsTheCallThrough() {
        TestBackend(TestBackend.UNKNOWN).use { assertEquals(listOf("unmodified"), placeCall("+5511955556666")) }
        assertEquals("Numero sem experiencia; ligacao liberada", lastAttempt())
        // Already closed, so no use block is needed.
        TestBackend.down()
        assertEquals(listOf("unmodified"), placeCall("+5511955556666"))
        assertEquals("API indisponivel; ligacao liberada", lastAttempt())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun lookupPastTheDeadlineLetsTheCallThroughOnce() {
        TestBackend(TestBackend.KNOWN).use {
            // Holds the backend's reply until countDown, so the lookup outlasts the deadline.
            it.release = CountDownLatch(1)
            place("+5511900000000")
            waitUntil { it.queries.isNotEmpty() }
            // One millisecond short of the 1.8 s deadline named in the recorded message there is
            // no decision yet; the next millisecond lets the call through.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_799))
            assertEquals(emptyList<String>(), outcomes)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            assertEquals(listOf("unmodified"), outcomes)
            assertEquals("API excedeu 1,8 s; ligacao liberada", lastAttempt())

            // The late answer is dropped.
            it.release?.countDown()
            // Gives the released reply time to arrive before the looper runs what it posted.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("unmodified"), outcomes)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun noInteractionOrNoOverlayLetsTheCallThroughWithoutLookup() {
        TestBackend(TestBackend.KNOWN).use {
            // A non-interactive call passes without a lookup, as does one made without overlay
            // permission; the empty query list shows no request went out.
            assertEquals(listOf("unmodified"), placeCall("+5511900000000", interactive = false))
            assertEquals("Modo sem interacao; ligacao liberada", lastAttempt())
            ShadowSettings.setCanDrawOverlays(false)
            assertEquals(listOf("unmodified"), placeCall("+5511900000000"))
            assertEquals("Sobreposicao sem permissao; ligacao liberada", lastAttempt())
            assertEquals(emptyList<String>(), it.queries)
        }
    }

    @Test
    fun callFromTheExperiencePassesOnceWithin20Seconds() {
        TestBackend(TestBackend.KNOWN).use {
            // A looked-up call shows the experience, whose call action continues it.
            val lookUpAndContinue = {
                shadowOf(app).clearNextStartedActivities()
                assertEquals(listOf("cancel"), placeCall("+5511900000000"))
                val screen = Robolectric.buildActivity(ExperienceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
                click(screen.window.decorView, "Continuar ligação")
            }
            lookUpAndContinue()
            // A repeat of the continued call inside the window passes without a second lookup.
            assertEquals(listOf("unmodified"), placeCall("+5511900000000"))
            assertEquals("Continuacao liberada ...0000", lastAttempt())
            assertEquals(1, it.queries.size)

            lookUpAndContinue()
            assertEquals(2, it.queries.size)
            // Advancing 21 s goes past the 20 s window, so the same number is looked up and
            // cancelled again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
            assertEquals(listOf("cancel"), placeCall("+5511900000000"))
            assertEquals(3, it.queries.size)
        }
    }
}
