/*
 * Shown by GuardService over a blocked page or app: names what was blocked (extra "what"), shows
 * the next verse and offers one button that leaves to the home screen.
 */
package app.vellania

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class BlockedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val what = intent?.getStringExtra("what").orEmpty()
        val verse = Verses.next(this)
        fun text(t: String, size: Float) = TextView(this).apply {
            text = t; textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            setBackgroundColor(Color.parseColor("#07070B"))
            addView(text("Bu kapıyı kapattım, kardeşim", 22f))
            addView(text(what, 16f))
            verse?.let { addView(text(it.first, 20f)); addView(text(it.second, 16f)) }
            addView(Button(this@BlockedActivity).apply {
                text = "Çık"
                setOnClickListener { leave() }
            })
        })
    }

    private fun leave() {
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}
