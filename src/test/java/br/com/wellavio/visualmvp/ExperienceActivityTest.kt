/*
 * Drives the experience screen through Robolectric: the helpers build the launch intent, set the
 * activity up and read back view texts or the next started activity, so each test checks what is
 * shown and which intent a button sends.
 */
package br.com.wellavio.visualmvp

import android.Manifest
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExperienceActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun experience(json: String?, phoneNumber: String = "+5511900000000") = Intent(app, ExperienceActivity::class.java)
        .putExtra(ExperienceActivity.EXTRA_EXPERIENCE_JSON, json)
        .putExtra(ExperienceActivity.EXTRA_PHONE_NUMBER, phoneNumber)

    private fun open(json: String?, phoneNumber: String = "+5511900000000") =
        Robolectric.buildActivity(ExperienceActivity::class.java, experience(json, phoneNumber)).setup()

    /**
     * Values are pasted into the JSON without escaping, so they must not contain quotes.
     */
    private fun action(type: String, target: String) = """{"actions": [{"type": "$type", "label": "Ir", "target": "$target"}]}"""

    @Test
    fun showsTheExperienceAndClosesWithoutOne() {
        val controller = open(TestBackend.KNOWN)
        val root = controller.get().window.decorView
        // The subtitle comes from the string resource because the known experience has none;
        // buttons follow the actions' order with the closing button last.
        assertEquals(listOf("DocDetran", "Atendimento DocDetran", app.getString(R.string.experience_default_subtitle),
            "Continuar ligação", "Consultar débitos", "Fechar"), texts(root))
        // Reads each button's start drawable and the resource it was made from, null for a button
        // without one.
        val icons = views(root).filterIsInstance<Button>().map { button -> button.compoundDrawablesRelative[0]?.let { shadowOf(it).createdFromResId } }
        assertEquals(listOf(R.drawable.ic_doc_phone, null, R.drawable.ic_doc_close), icons)

        // Delivers a new intent to the running activity, which must rebuild the screen: missing
        // brand and subtitle fall back to defaults, and an action with no label gets the default
        // open label.
        controller.newIntent(experience("""{"title": "Novo", "actions": [{"type": "link"}]}"""))
        assertEquals(listOf("WellaVio", "Novo", app.getString(R.string.experience_default_subtitle), "Abrir", "Fechar"),
            texts(controller.get().window.decorView))
        click(controller.get().window.decorView, "Fechar")
        assertTrue(controller.get().isFinishing)

        // No JSON, malformed JSON and a disabled experience each finish the activity at once.
        assertTrue(open(null).get().isFinishing)
        assertTrue(open("{not json").get().isFinishing)
        assertTrue(open(TestBackend.UNKNOWN).get().isFinishing)
    }

    @Test
    fun callActionDialsItsTargetOrTheIncomingNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        var activity = open(action("call", "tel:+5511933334444")).get()
        click(activity.window.decorView, "Ir")
        var dialled = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL to "tel:+5511933334444", dialled.action to dialled.dataString)
        assertTrue(activity.isFinishing)

        // Without the call permission the same action opens the dialler instead of calling.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        // An empty tel: target dials the incoming number with its punctuation removed; a leading
        // plus is kept and percent-encoded as %2B.
        activity = open(action("call", "tel:"), phoneNumber = "(11) 98765-4321").get()
        click(activity.window.decorView, "Ir")
        dialled = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:11987654321", dialled.action to dialled.dataString)
        click(open(action("call", "tel:"), phoneNumber = "+55 (11) 98765-4321").get().window.decorView, "Ir")
        assertEquals("tel:%2B5511987654321", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun linkActionOpensOnlyWebTargets() {
        click(open(action("link", "https://docdetran.example/debitos")).get().window.decorView, "Ir")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://docdetran.example/debitos", opened.action to opened.dataString)

        click(open(action("link", "javascript:alert(1)")).get().window.decorView, "Ir")
        click(open(action("link", "tel:+5511900000000")).get().window.decorView, "Ir")
        // Neither a javascript: nor a tel: target starts anything; the https one was already taken
        // from the queue above.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
