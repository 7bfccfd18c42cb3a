/*
 * Shows three swipeable pages kept in a map keyed by position, which typed getters read and cast.
 * The map starts with fresh instances, and instantiateItem then replaces each entry with the
 * fragment the pager actually attaches, which the fragment manager may have restored. Tab icons
 * come from a dark or light set chosen by a stored preference, and tab titles come from string
 * resources.
 */
package com.brimetia.waiterapp.Main.Fragments

import android.content.Context
import android.preference.PreferenceManager
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.astuetz.PagerSlidingTabStrip
import com.brimetia.waiterapp.R

class ScreenSlidePagerAdapter(fm: FragmentManager, private val context: Context) : FragmentStatePagerAdapter(fm), PagerSlidingTabStrip.IconTabProvider {

    /**
     * Keys are page positions 0 to 2, and each getter casts its entry to that page's type.
     */
    private val hashMap = HashMap<Int, Fragment>()

    init {
        this.hashMap[0] = FirstFragment()
        this.hashMap[1] = SecondFragment()
        this.hashMap[2] = ThirdFragment()
    }

    val firstFragment: FirstFragment
       get() = this.hashMap[0] as FirstFragment

    val secondFragment: SecondFragment
        get() = this.hashMap[1] as SecondFragment
    val thirdFragment: ThirdFragment
        get() = this.hashMap[2] as ThirdFragment

    override fun getCount(): Int {
        return 3
    }

    /**
     * Any position outside 0 to 2 falls back to the first page.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return firstFragment
            1 -> return secondFragment
            2 -> return thirdFragment

            else -> return firstFragment
        }
    }


    override fun getPageIconResId(position: Int): Int {
         val preferences = PreferenceManager.getDefaultSharedPreferences(context)
         // The preference is read on every call, so a change shows the next time icons are
         // requested.
         val darkMode = preferences.getBoolean("enableNightMode", false)

        // Night mode picks the black drawables, so position 1 with night mode on gives
        // assignment_black.
        return if(darkMode) intArrayOf(R.drawable.dashboard_black, R.drawable.assignment_black, R.drawable.assignment_turned_in_black)[position] else intArrayOf(R.drawable.dashboard_white, R.drawable.assignment_white, R.drawable.assignment_turned_in_white)[position]
    }
    override fun getPageTitle(position: Int): String? {
        when (position) {
            0 -> return context.resources.getString(R.string.slides_tables)
            1 -> return context.resources.getString(R.string.slides_tabs)
            2 -> return context.resources.getString(R.string.slides_finished)
            else -> return null
        }
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
     val fragment =   super.instantiateItem(container, position) as Fragment
        // Storing the attached instance keeps the getters pointing at the live page rather than
        // the one built in init.
        hashMap[position] = fragment
            return   fragment
    }

}
