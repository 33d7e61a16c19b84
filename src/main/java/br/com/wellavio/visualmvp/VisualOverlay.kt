package br.com.wellavio.visualmvp

import android.content.Context
import android.content.Intent

object VisualOverlay {
    // Starts the experience screen in a new task, so a service can show it too.
    fun show(context: Context, rawJson: String, phoneNumber: String): Boolean = try {
        context.startActivity(
            Intent(context, ExperienceActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(ExperienceActivity.EXTRA_EXPERIENCE_JSON, rawJson)
                .putExtra(ExperienceActivity.EXTRA_PHONE_NUMBER, phoneNumber)
        )
        true
    } catch (e: RuntimeException) {
        false
    }
}
