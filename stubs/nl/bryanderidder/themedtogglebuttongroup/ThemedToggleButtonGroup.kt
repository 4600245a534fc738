// Stand-in for ThemedToggleButtonGroup (nl.bryanderidder.themedtogglebuttongroup), which no registry here
// serves: a single-select row of ThemedButtons; a tap selects that button, unselects the others and calls
// the select listener with it.
package nl.bryanderidder.themedtogglebuttongroup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class ThemedToggleButtonGroup(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var onSelect: (ThemedButton) -> Unit = {}

    val buttons: List<ThemedButton>
        get() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<ThemedButton>()

    fun setOnSelectListener(listener: (ThemedButton) -> Unit) {
        onSelect = listener
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        if (child is ThemedButton) child.setOnClickListener {
            buttons.forEach { it.isSelected = it === child }
            onSelect(child)
        }
    }
}
