package com.brimetia.waiterapp.Main

import android.widget.GridView
import android.widget.TextView
import com.brimetia.waiterapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsOneTilePerTable() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<GridView>(R.id.gridview)
        val tables = activity.resources.getInteger(R.integer.nbOfTables)
        val names = (0 until grid.adapter.count).map {
            grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.text1).text.toString()
        }
        assertEquals((1..tables).map { "Table $it" }, names)
    }
}
