/*
 * Hosts the navigation screens in a fullscreen window that keeps the screen on, links the bottom
 * bar to the nav controller, and starts a ServerManager on every onCreate. The hide and show
 * methods slide the bar by its own height. isShowing records the last requested state so fragments
 * can read it.
 */
package com.gallabex.guqin

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupActionBarWithNavController
import com.githang.statusbar.StatusBarCompat
import com.gallabex.guqin.databinding.ActivityMainBinding
import com.gallabex.muban.ServerManager

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController
    private lateinit var mainFragment: View

    /**
     * Set as soon as the 300 ms animation starts, so it tracks the requested position, not what is
     * on screen.
     */
    var isShowing = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.hide()
        StatusBarCompat.setStatusBarColor(this, resources.getColor(R.color.background))
        navController = findNavController(R.id.main_fragment)
        mainFragment = findViewById(R.id.main_fragment)
        setupActionBarWithNavController(navController)
        setupSmoothBottomMenu()
        ServerManager(this).startServer()
    }

    private fun setupSmoothBottomMenu() {
        // PopupMenu is used only to inflate the menu resource into a Menu and is never shown.
        val popupMenu = PopupMenu(this, null)
        popupMenu.inflate(R.menu.bottom_nav_menu)
        val menu: Menu = popupMenu.menu
        binding.bottomBar.setupWithNavController(menu, navController)
    }

    fun hideBottomNavigationView() {
        binding.bottomBar.clearAnimation()
        // Moving the bar down by its height puts it just below its resting place; before the first
        // layout its height is 0, so it would not move.
        binding.bottomBar.animate()
            .translationY(binding.bottomBar.height.toFloat())
            .setDuration(300)
        isShowing = false
    }

    fun showBottomNavigationView() {
        binding.bottomBar.clearAnimation()
        binding.bottomBar.animate()
            .translationY(0F)
            .setDuration(300)
        isShowing = true
    }

}
