/*
 * Shows a status screen for the call-redirection role, the overlay permission, the CALL_PHONE
 * permission and a resolver API check, and runs a step-by-step activation of that access.
 * requestRequiredAccess checks the three grants in a fixed order and opens the system request for
 * the first missing one, storing it in activationStep. onActivityResult,
 * onRequestPermissionsResult and onResume then either continue the chain once that step is
 * granted, or end it and record a diagnostic. activationInProgress and activationStep are the
 * state these callbacks share. API checks run on one background thread and post their results back
 * to the UI thread through apiStatusText.
 */
package br.com.wellavio.visualmvp

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors

class MainActivity : Activity() {
    private lateinit var roleStatus: TextView
    private lateinit var overlayStatus: TextView
    private lateinit var callStatus: TextView
    private lateinit var apiStatus: TextView
    private lateinit var diagnosticStatus: TextView
    /**
     * Holds the string resource id of the last API result, so refreshStatus can show it again
     * after every resume instead of the placeholder that statusRow sets.
     */
    private var apiStatusText: Int = R.string.status_not_tested
    /**
     * True only from startActivation until the chain finishes or stops. Result callbacks that
     * arrive while it is false are ignored.
     */
    private var activationInProgress = false
    /**
     * Names the system request that is still waiting for an answer. Callbacks compare against it,
     * so a result for any other step cannot move the chain forward.
     */
    private var activationStep = ActivationStep.IDLE

    private enum class ActivationStep {
        IDLE,
        ROLE,
        OVERLAY,
        CALL_PHONE
    }

    companion object {
        private const val REQUEST_ROLE = 100
        private const val REQUEST_CALL_PHONE = 101
        private const val REQUEST_OVERLAY = 102
        private const val ACTIVATION_PREFS = "wellavio_activation"
        private const val KEY_PROMPTED_VERSION = "prompted_version"
        private const val ACTIVATION_PROMPT_VERSION = 13
        /**
         * Lives in the companion, so every instance of the activity shares it; with one thread,
         * API calls run one at a time in the order they were submitted.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildContent())
        // Posted, so the automatic prompt runs after onCreate returns rather than inside it.
        window.decorView.post { maybeStartAutomaticActivation() }
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
        // A return from the role or overlay screen also resumes the activity. onActivityResult
        // runs first and resets the step to IDLE, so the chain does not advance twice. CALL_PHONE
        // yields false because its result arrives only through onRequestPermissionsResult.
        val canContinue = when (activationStep) {
            ActivationStep.ROLE -> getSystemService(RoleManager::class.java)
                ?.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) == true
            ActivationStep.OVERLAY -> Settings.canDrawOverlays(this)
            ActivationStep.CALL_PHONE,
            ActivationStep.IDLE -> false
        }
        if (activationInProgress && canContinue) {
            activationStep = ActivationStep.IDLE
            window.decorView.post { requestRequiredAccess() }
        }
    }

    /**
     * Creates the lateinit status views, so it must run before refreshStatus or either test.
     */
    private fun buildContent(): View {
        val content = Ui.column(this)
        content.setBackgroundColor(Color.parseColor("#F3F5F4"))
        content.addView(Ui.text(this, "${getString(R.string.main_brand)} · v${BuildConfig.VERSION_NAME}", 13f, "#287463", bold = true))
        content.addView(Ui.text(this, getString(R.string.main_title), 28f, bold = true))
        Ui.addSpacer(content, this, 8)
        content.addView(Ui.text(this, getString(R.string.main_description), 16f, "#5F6E6A"))
        Ui.addSpacer(content, this, 28)

        roleStatus = statusRow(content, getString(R.string.status_redirection))
        overlayStatus = statusRow(content, getString(R.string.status_overlay))
        callStatus = statusRow(content, getString(R.string.status_call))
        apiStatus = statusRow(content, getString(R.string.status_api))

        Ui.addSpacer(content, this, 14)
        content.addView(Ui.text(this, getString(R.string.last_attempt), 14f, bold = true))
        diagnosticStatus = Ui.text(this, getString(R.string.no_attempt), 14f, "#5F6E6A")
        content.addView(diagnosticStatus)
        Ui.addSpacer(content, this, 24)

        content.addView(
            Ui.button(this, getString(R.string.activate_permissions)) { startActivation() },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52))
        )
        Ui.addSpacer(content, this, 10)

        content.addView(
            Ui.button(this, getString(R.string.test_docdetran_api)) { testApi() },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52))
        )
        Ui.addSpacer(content, this, 10)

        content.addView(
            Ui.button(this, getString(R.string.test_visual_experience)) { testVisualExperience() },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52))
        )

        return Ui.scroll(this, content)
    }

    /**
     * The label gets weight 1 and fills the row, which pushes the status text to the right edge;
     * the caller keeps the returned view to update it later.
     */
    private fun statusRow(parent: LinearLayout, label: String): TextView {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10))
        row.addView(Ui.text(this, label, 15f, bold = true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val status = Ui.text(this, getString(R.string.status_checking), 14f, "#6A7774")
        row.addView(status)
        parent.addView(row)
        return status
    }

    private fun refreshStatus() {
        val roleManager = getSystemService(RoleManager::class.java)
        // A missing RoleManager counts as not held, and on the next line as not available.
        val hasRole = roleManager?.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) == true
        val roleAvailable = roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION) == true
        // Example: role not held but available gives pending; not held and not available,
        // including a null RoleManager, gives unavailable.
        roleStatus.setText(
            if (hasRole) R.string.status_active
            else if (roleAvailable) R.string.status_pending
            else R.string.status_unavailable
        )

        overlayStatus.setText(if (Settings.canDrawOverlays(this)) R.string.status_active else R.string.status_pending)
        callStatus.setText(
            if (checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) R.string.status_active
            else R.string.status_pending
        )
        apiStatus.setText(apiStatusText)
        diagnosticStatus.text = CallDiagnostics.read(this) ?: getString(R.string.no_attempt)
    }

    /**
     * Each branch launches a single request and returns, so at most one system request is
     * outstanding; its result callback calls back in here to check the next grant.
     */
    private fun requestRequiredAccess() {
        val roleManager = getSystemService(RoleManager::class.java)
        val roleAvailable = roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION) == true
        // Without the role the chain ends here, so overlay and call permission are never requested
        // in this flow.
        if (!roleAvailable) {
            activationInProgress = false
            CallDiagnostics.record(this, getString(R.string.diagnostic_role_unavailable))
            refreshStatus()
            return
        }

        if (roleManager?.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) != true) {
            activationStep = ActivationStep.ROLE
            startActivityForResult(
                roleManager!!.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION),
                REQUEST_ROLE
            )
            return
        }

        // Example: role held but overlays not allowed sets OVERLAY and opens the overlay settings
        // screen for this package.
        if (!Settings.canDrawOverlays(this)) {
            activationStep = ActivationStep.OVERLAY
            startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                ),
                REQUEST_OVERLAY
            )
            return
        }

        if (checkSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            activationStep = ActivationStep.CALL_PHONE
            requestPermissions(arrayOf(android.Manifest.permission.CALL_PHONE), REQUEST_CALL_PHONE)
            return
        }

        // All three grants are present. This point can also be reached while no activation is
        // running (the permission callback does not check the flag); then it only refreshes the
        // screen.
        activationStep = ActivationStep.IDLE
        // Read before the flag is cleared, so the API test runs only when activation finished in
        // this call.
        val readyForApiTest = activationInProgress
        activationInProgress = false
        if (readyForApiTest) {
            CallDiagnostics.record(this, getString(R.string.diagnostic_ready))
        }
        refreshStatus()
        if (readyForApiTest) testApi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are ignored when no activation is running, for request codes other than role or
        // overlay, and when the result does not match the pending step.
        if (!activationInProgress) return
        val completedStep = when (requestCode) {
            REQUEST_ROLE -> ActivationStep.ROLE
            REQUEST_OVERLAY -> ActivationStep.OVERLAY
            else -> return
        }
        if (activationStep != completedStep) return
        // The result is judged by checking the grant again, not by resultCode.
        val granted = when (completedStep) {
            ActivationStep.ROLE -> getSystemService(RoleManager::class.java)
                ?.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) == true
            ActivationStep.OVERLAY -> Settings.canDrawOverlays(this)
            ActivationStep.CALL_PHONE,
            ActivationStep.IDLE -> false
        }
        // Reset before continuing, so the next onResume sees IDLE and does not repeat this step.
        activationStep = ActivationStep.IDLE
        if (granted) {
            requestRequiredAccess()
        } else {
            activationInProgress = false
            CallDiagnostics.record(this, getString(R.string.diagnostic_setup_incomplete))
            refreshStatus()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CALL_PHONE) return
        activationStep = ActivationStep.IDLE
        // An empty grantResults gives null from firstOrNull and is handled as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            requestRequiredAccess()
        } else {
            activationInProgress = false
            CallDiagnostics.record(this, getString(R.string.diagnostic_setup_incomplete))
            refreshStatus()
        }
    }

    /**
     * Shows querying at once, then maps the result: null gives unavailable, enabled gives active,
     * anything else gives no experience.
     */
    private fun testApi() {
        apiStatusText = R.string.status_querying
        apiStatus.setText(apiStatusText)
        executor.execute {
            val result = ResolverClient.resolve("5511900000000")
            runOnUiThread {
                apiStatusText = when {
                    result == null -> R.string.status_unavailable
                    result.enabled -> R.string.status_docdetran_active
                    else -> R.string.status_no_experience
                }
                apiStatus.setText(apiStatusText)
            }
        }
    }

    private fun testVisualExperience() {
        val hasOverlayPermission = Settings.canDrawOverlays(this)
        // Without overlay permission the overlay cannot be drawn, so this records why and starts
        // the activation chain instead.
        if (!hasOverlayPermission) {
            CallDiagnostics.record(this, getString(R.string.diagnostic_enable_overlay))
            diagnosticStatus.text = CallDiagnostics.read(this)
            startActivation()
            return
        }

        apiStatusText = R.string.status_querying
        apiStatus.setText(apiStatusText)
        executor.execute {
            val result = ResolverClient.resolve("5511900000000")
            runOnUiThread {
                // Four outcomes, each with its own diagnostic. The Boolean returned by
                // VisualOverlay.show separates an opened overlay from an enabled result whose
                // overlay did not open; in that case the API status still shows active.
                when {
                    result == null -> {
                        apiStatusText = R.string.status_unavailable
                        CallDiagnostics.record(this, getString(R.string.diagnostic_api_unavailable))
                    }
                    !result.enabled -> {
                        apiStatusText = R.string.status_no_experience
                        CallDiagnostics.record(this, getString(R.string.diagnostic_no_experience))
                    }
                    VisualOverlay.show(this, result.rawJson, result.phoneNumber) -> {
                        apiStatusText = R.string.status_visual_opened
                        CallDiagnostics.record(this, getString(R.string.diagnostic_visual_opened))
                    }
                    else -> {
                        apiStatusText = R.string.status_docdetran_active
                        CallDiagnostics.record(this, getString(R.string.diagnostic_visual_failed))
                    }
                }
                apiStatus.setText(apiStatusText)
                // Read back after record, so the screen shows the message just written.
                diagnosticStatus.text = CallDiagnostics.read(this)
            }
        }
    }

    // Starts the activation flow automatically once per prompt version.
    private fun maybeStartAutomaticActivation() {
        // Nothing is stored when all access is already held, so a prompt can still happen on a
        // later launch if access is lost.
        if (hasRequiredAccess()) return
        val preferences = getSharedPreferences(ACTIVATION_PREFS, MODE_PRIVATE)
        val promptedVersion = preferences.getInt(KEY_PROMPTED_VERSION, 0)
        // Example: nothing stored gives 0, and 0 < 13, so 13 is saved and activation starts; on
        // the next launch 13 ≥ 13 and it is skipped.
        if (promptedVersion >= ACTIVATION_PROMPT_VERSION) return
        // Written before activation starts, so a denied or abandoned flow is not prompted again
        // automatically until the constant is raised.
        preferences.edit().putInt(KEY_PROMPTED_VERSION, ACTIVATION_PROMPT_VERSION).apply()
        startActivation()
    }

    private fun startActivation() {
        // Clearing a leftover step means callbacks from an earlier interrupted run cannot match
        // the new chain.
        activationInProgress = true
        activationStep = ActivationStep.IDLE
        requestRequiredAccess()
    }

    /**
     * True only when the role, overlay permission and CALL_PHONE are all held; the API result
     * plays no part.
     */
    private fun hasRequiredAccess(): Boolean {
        val hasRole = getSystemService(RoleManager::class.java)
            ?.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) == true
        val hasCallPermission = checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        return hasRole && Settings.canDrawOverlays(this) && hasCallPermission
    }
}
