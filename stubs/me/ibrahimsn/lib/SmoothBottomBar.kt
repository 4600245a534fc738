// Stand-in for SmoothBottomBar (me.ibrahimsn.lib), which no registry here serves: a row of the menu's
// titles; a tap navigates with the NavController, and the item of the current destination shows selected.
package me.ibrahimsn.lib

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.Menu
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI

class SmoothBottomBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun setupWithNavController(menu: Menu, navController: NavController) {
        removeAllViews()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Tabs here are child TextViews; SmoothBottomBar itself is one View that draws its
            // items.
            addView(TextView(context).apply {
                text = item.title
                gravity = Gravity.CENTER
                setOnClickListener { NavigationUI.onNavDestinationSelected(item, navController) }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        navController.addOnDestinationChangedListener { _, destination, _ ->
            for (i in 0 until childCount) {
                val tab = getChildAt(i) as TextView
                tab.isSelected = menu.getItem(i).itemId == destination.id
                tab.setTextColor(if (tab.isSelected) Color.WHITE else Color.LTGRAY)
                tab.typeface = if (tab.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
        }
    }
}
