/*
 * Turns the backend's experience JSON into a scrolling column of views, or into null when there is
 * nothing to show. build parses the text, stacks brand, title and subtitle with fixed spacers,
 * then adds one button per usable action and a closing button last, and wraps the column in a
 * scroll view. Clicks are not handled here: each button only reports its action's type and target,
 * or the close, to the caller's callbacks.
 */
package br.com.wellavio.visualmvp

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** Builds the experience screen from the backend's JSON, in the look of MainActivity. */
object ExperienceContent {
    // Null when the JSON isn't an object or says there is no experience.
    fun build(activity: Activity, json: String, onAction: (type: String, target: String) -> Unit, onClose: () -> Unit): View? {
        val experience = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // A missing "enabled" key counts as true, so only an explicit false hides the experience.
        if (!experience.optBoolean("enabled", true)) return null

        val content = Ui.column(activity)
        content.setBackgroundColor(Color.parseColor("#F3F5F4"))
        content.addView(Ui.text(activity, textOr(activity, experience, "brand", R.string.experience_default_brand), 13f, "#287463", bold = true))
        content.addView(Ui.text(activity, textOr(activity, experience, "title", R.string.experience_default_title), 28f, bold = true))
        Ui.addSpacer(content, activity, 8)
        content.addView(Ui.text(activity, textOr(activity, experience, "subtitle", R.string.experience_default_subtitle), 16f, "#5F6E6A"))
        Ui.addSpacer(content, activity, 28)

        val actions = experience.optJSONArray("actions") ?: JSONArray()
        for (index in 0 until actions.length()) {
            val action = actions.optJSONObject(index) ?: continue
            // An icon "phone" resolves to ic_doc_phone; a missing or unknown name yields 0, which
            // leaves the button without an icon.
            val icon = activity.resources.getIdentifier("ic_doc_${action.optString("icon")}", "drawable", activity.packageName)
            val label = textOr(activity, action, "label", R.string.action_open)
            addButton(content, activity, label, icon) { onAction(action.optString("type"), action.optString("target")) }
        }
        addButton(content, activity, activity.getString(R.string.action_close), R.drawable.ic_doc_close, onClose)
        return Ui.scroll(activity, content)
    }

    /**
     * Blank values, as well as absent ones, fall back to the string resource.
     */
    private fun textOr(activity: Activity, json: JSONObject, key: String, fallback: Int): String =
        json.optString(key).ifBlank { activity.getString(fallback) }

    private fun addButton(content: LinearLayout, activity: Activity, label: String, icon: Int, onClick: () -> Unit) {
        val button = Ui.button(activity, label, onClick)
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        content.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 52)))
        Ui.addSpacer(content, activity, 10)
    }
}
