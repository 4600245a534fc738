// Stand-in for ThemedButton (nl.bryanderidder.themedtogglebuttongroup), which no registry here serves: a
// button whose text is a String, taken from android:text in the layout; selected and unselected look apart.
package nl.bryanderidder.themedtogglebuttongroup

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class ThemedButton(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val label = TextView(context).apply { gravity = Gravity.CENTER }

    var text: String
        get() = label.text.toString()
        set(value) { label.text = value }

    init {
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply {
            text = getString(0).orEmpty()
            recycle()
        }
        isSelected = false
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Fixed colours; the library's ThemedButton takes them from its layout attributes.
        setBackgroundColor(if (selected) 0xFF3E2723.toInt() else 0xFFEEEEEE.toInt())
        label.setTextColor(if (selected) Color.WHITE else Color.BLACK)
    }
}
