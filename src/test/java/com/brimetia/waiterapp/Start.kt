/*
 * Boots MainActivity under Robolectric with native graphics. It prints the action-bar title and
 * the label of every cell in the visible tab's grid, then renders the whole window to
 * target/start.png.
 */
package com.brimetia.waiterapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.GridView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.brimetia.waiterapp.Main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app (README: mvn test -Dtest=Start): MainActivity through create, start and resume,
 * prints the title and what the visible tab shows, and saves the window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs the work posted during setup, so the pager and grid have content before they
        // are read.
        ShadowLooper.idleMainLooper()
        println("Title: " + activity.supportActionBar!!.title)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        val grid = pager.findViewById<GridView>(R.id.gridview)
        // currentItem is zero-based, so the first tab prints as Tab 1. Each label comes from a
        // fresh adapter view, not from the grid's laid-out children.
        println("Tab ${pager.currentItem + 1}: " + (0 until grid.adapter.count).joinToString {
            grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.text1).text
        })
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics make the drawing
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        // use closes the stream even if compress throws.
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }
}
