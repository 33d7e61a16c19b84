/*
 * Small factories that build views in code with sizes in dp and sp; a screen chains column, text,
 * addSpacer and button into a vertical column and finishes with scroll.
 */
package br.com.wellavio.visualmvp

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Builds the screens in code: the app has no layouts. */
object Ui {
    /**
     * Rounds down: at density 2.75, 10 dp gives 27 px, not 28.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    fun column(context: Context): LinearLayout {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        val padding = dp(context, 24)
        column.setPadding(padding, padding, padding, padding)
        return column
    }

    fun text(context: Context, text: String, sizeSp: Float, colorHex: String = "#17231F", bold: Boolean = false): TextView {
        val view = TextView(context)
        view.text = text
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        // parseColor throws IllegalArgumentException on a malformed hex string.
        view.setTextColor(Color.parseColor(colorHex))
        // Adds bold to the current typeface instead of replacing its family.
        if (bold) view.setTypeface(view.typeface, Typeface.BOLD)
        return view
    }

    fun addSpacer(parent: LinearLayout, context: Context, heightDp: Int) {
        parent.addView(View(context), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, heightDp)))
    }

    fun button(context: Context, label: String, onClick: () -> Unit): Button {
        val button = Button(context)
        button.text = label
        // Keeps labels in their given case, which tests match exactly.
        button.isAllCaps = false
        button.setOnClickListener { onClick() }
        return button
    }

    fun scroll(context: Context, content: View): ScrollView {
        val scroll = ScrollView(context)
        // Stretches shorter content to the viewport's height, so a column's background fills the
        // screen.
        scroll.isFillViewport = true
        scroll.addView(content)
        return scroll
    }
}
