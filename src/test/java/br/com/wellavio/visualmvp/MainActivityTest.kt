/*
 * Checks the main screen's status rows and its activation flow, which asks for the call
 * redirection role, then overlay permission, then CALL_PHONE, and then queries the backend.
 * Shadows take the system's place: roles holds which roles are offered and held, ShadowSettings
 * the overlay grant, and grant or deny calls the permissions. Each launch idles the main looper so
 * posted work has run, and a row's value is read as the text right after its label.
 */
package br.com.wellavio.visualmvp

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val roles: ShadowRoleManager = Shadow.extract(app.getSystemService(RoleManager::class.java))
    private val role = RoleManager.ROLE_CALL_REDIRECTION

    private fun s(id: Int) = app.getString(id)

    /**
     * Idles the main looper after setup so work posted during launch, such as an automatic prompt,
     * has run before any assertion.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Stores a prompt version in the activation preferences so a launch counts as already prompted
     * and does not start the flow on its own.
     */
    private fun markPrompted() = app.getSharedPreferences("wellavio_activation", Activity.MODE_PRIVATE)
        .edit().putInt("prompted_version", 13).commit()

    private fun grantAll() {
        roles.addAvailableRole(role)
        roles.addHeldRole(role)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
    }

    private fun screen(activity: Activity) = texts(activity.window.decorView)
    private fun status(activity: Activity, label: Int): String = screen(activity).let { it[it.indexOf(s(label)) + 1] }
    private fun lastAttempt(activity: Activity) = status(activity, R.string.last_attempt)
    private fun click(activity: Activity, label: Int) = click(activity.window.decorView, s(label))

    @Test
    fun mainScreenShowsBrandStatusesAndLastAttempt() {
        grantAll()
        // Recorded before launch so the last-attempt row shows it.
        CallDiagnostics.record(app, "Chamada recebida ...0000")
        assertEquals(
            listOf("WellaVio · v0.6.5", s(R.string.main_title), s(R.string.main_description),
                s(R.string.status_redirection), "Ativo", s(R.string.status_overlay), "Ativo", s(R.string.status_call), "Ativo",
                s(R.string.status_api), s(R.string.status_not_tested), s(R.string.last_attempt), "Chamada recebida ...0000",
                s(R.string.activate_permissions), s(R.string.test_docdetran_api), s(R.string.test_visual_experience)),
            screen(launch().get()))

        // Nothing granted: pending rows; a role the device does not offer is unavailable.
        roles.removeHeldRole(role)
        // Offered but not held, so the redirection row reads pending rather than unavailable.
        roles.addAvailableRole(role)
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        // Clearing the stored diagnostics makes the last-attempt row show its no-attempt text.
        app.getSharedPreferences("wellavio_call_diagnostics", Activity.MODE_PRIVATE).edit().clear().commit()
        markPrompted()
        var activity = launch().get()
        assertEquals(listOf("Pendente", "Pendente", "Pendente", "Nenhuma tentativa ainda"),
            listOf(R.string.status_redirection, R.string.status_overlay, R.string.status_call, R.string.last_attempt).map { status(activity, it) })
        // Once the device offers no such role, the row reads unavailable even though nothing else
        // changed.
        roles.removeAvailableRole(role)
        activity = launch().get()
        assertEquals("Indisponível", status(activity, R.string.status_redirection))
    }

    @Test
    fun firstLaunchActivatesRoleThenOverlayThenCallPhoneThenTestsTheApi() {
        TestBackend(TestBackend.KNOWN).use {
            roles.addAvailableRole(role)
            val controller = launch()
            val activity = controller.get()
            // The role is requested with startActivityForResult, so the step waits for
            // receiveResult below.
            val roleRequest = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.intent.action)

            roles.addHeldRole(role)
            // Holding the role before the result arrives is what lets the flow move on to the
            // overlay step.
            shadowOf(activity).receiveResult(roleRequest.intent, Activity.RESULT_OK, null)
            val overlayRequest = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayRequest.intent.action)
            assertEquals("package:br.com.wellavio.visualmvp", overlayRequest.intent.dataString)

            // The overlay screen gives no usable result: coming back continues the flow.
            ShadowSettings.setCanDrawOverlays(true)
            // Pausing and resuming is how the test returns from the settings screen.
            controller.pause().resume()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
            // Robolectric does not call onRequestPermissionsResult itself, so the test delivers
            // the grant directly.
            activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals(s(R.string.diagnostic_ready), lastAttempt(activity))
            waitUntil { status(activity, R.string.status_api) == s(R.string.status_docdetran_active) }
            // The number reaches the backend as digits only, with no encoded plus.
            assertEquals("number=5511900000000", it.queries.single())

            // Once per prompt version: a later launch missing a grant does not prompt again.
            ShadowSettings.setCanDrawOverlays(false)
            shadowOf(app).clearNextStartedActivities()
            // A missing overlay grant on a later launch starts nothing, because the prompt version
            // is already stored.
            assertNull(shadowOf(launch().get()).nextStartedActivity)
        }
    }

    @Test
    fun activationStopsWhereTheRoleIsNotOfferedOrAStepIsRefused() {
        // Fresh shadows offer no role, so the launch records that the role is unavailable and
        // starts nothing.
        var activity = launch().get()
        assertEquals(s(R.string.diagnostic_role_unavailable), lastAttempt(activity))
        assertNull(shadowOf(activity).nextStartedActivity)

        roles.addAvailableRole(role)
        activity = launch().get()
        click(activity, R.string.activate_permissions)
        val roleRequest = shadowOf(activity).nextStartedActivity
        // A result for a step other than the pending one is stale and dropped.
        shadowOf(activity).callOnActivityResult(102, Activity.RESULT_OK, null)
        assertEquals(s(R.string.diagnostic_role_unavailable), lastAttempt(activity))
        // A cancelled role request ends the flow as incomplete without opening the next step.
        shadowOf(activity).receiveResult(roleRequest, Activity.RESULT_CANCELED, null)
        assertEquals(s(R.string.diagnostic_setup_incomplete), lastAttempt(activity))
        assertNull(shadowOf(activity).nextStartedActivity)

        grantAll()
        // Everything but CALL_PHONE is granted, so the click goes straight to the permission
        // request.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        CallDiagnostics.record(app, "")
        click(activity, R.string.activate_permissions)
        // An empty result array, as when the request is interrupted, counts as a refusal.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf())
        assertEquals(s(R.string.diagnostic_setup_incomplete), lastAttempt(activity))
    }

    @Test
    fun testApiButtonShowsTheBackendsAnswer() {
        grantAll()
        val activity = launch().get()
        // Backends are built lazily, one per turn, because creating one points the resolver at it;
        // TestBackend::down builds one and closes it at once.
        val cases = listOf(
            { TestBackend(TestBackend.KNOWN) } to R.string.status_docdetran_active,
            { TestBackend(TestBackend.UNKNOWN) } to R.string.status_no_experience,
            { TestBackend(TestBackend.KNOWN, status = 500) } to R.string.status_unavailable,
            { TestBackend("<html>") } to R.string.status_unavailable,
            TestBackend::down to R.string.status_unavailable,
        )
        // All cases reuse one activity, so each click must replace the previous answer.
        for ((backend, expected) in cases) {
            backend().use {
                click(activity, R.string.test_docdetran_api)
                // The querying text must appear synchronously on click, before the worker's answer
                // is shown.
                assertEquals(s(R.string.status_querying), status(activity, R.string.status_api))
                waitUntil { status(activity, R.string.status_api) != s(R.string.status_querying) }
                assertEquals(s(expected), status(activity, R.string.status_api))
            }
        }
    }

    @Test
    fun testVisualExperienceButtonOpensTheExperienceOrSaysWhyNot() {
        grantAll()
        // Overlay missing while the rest is granted: the button explains and opens the overlay
        // settings instead of querying.
        ShadowSettings.setCanDrawOverlays(false)
        markPrompted()
        val activity = launch().get()
        click(activity, R.string.test_visual_experience)
        assertEquals(s(R.string.diagnostic_enable_overlay), lastAttempt(activity))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        TestBackend(TestBackend.KNOWN).use {
            click(activity, R.string.test_visual_experience)
            waitUntil { lastAttempt(activity) == s(R.string.diagnostic_visual_opened) }
        }
        assertEquals(s(R.string.status_visual_opened), status(activity, R.string.status_api))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ExperienceActivity::class.java.name, opened.component?.className)
        // The experience gets the backend's raw body and the phone number as extras.
        assertEquals(TestBackend.KNOWN, opened.getStringExtra(ExperienceActivity.EXTRA_EXPERIENCE_JSON))
        assertEquals("+5511900000000", opened.getStringExtra(ExperienceActivity.EXTRA_PHONE_NUMBER))

        for ((backend, expected) in listOf({ TestBackend(TestBackend.UNKNOWN) } to R.string.diagnostic_no_experience,
                TestBackend::down to R.string.diagnostic_api_unavailable)) {
            backend().use {
                click(activity, R.string.test_visual_experience)
                waitUntil { lastAttempt(activity) == s(expected) }
            }
        }
        // Neither the unknown number nor the down backend starts another activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
