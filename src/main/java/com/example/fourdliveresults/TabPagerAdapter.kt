/*
 * Supplies the results pager with one TabFragment per tab name, and each fragment gets the full
 * result data plus its own position. The adapter holds the same list and result objects it was
 * built with, not copies, so getCount and getPageTitle follow listName as it currently stands.
 */
package com.example.fourdliveresults

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.example.fourdliveresults.models.JackpotPrize
import com.example.fourdliveresults.models.ResultMainPriceResponse

class TabPagerAdapter(context: Activity, fm: FragmentManager,
                      listName: ArrayList<String>, listIcon: ArrayList<String>,
                      listMain: ResultMainPriceResponse, ListConsolation: Array<Array<String>>,
                      ListSpecial: Array<Array<String>>, JackpotPrize: List<JackpotPrize>) : FragmentStatePagerAdapter(fm)    {
    var context: Activity = context
    var listName: ArrayList<String> = listName
    var listIcon: ArrayList<String> = listIcon
    var listMain: ResultMainPriceResponse = listMain
    var ListConsolation: Array<Array<String>> = ListConsolation
    var ListSpecial: Array<Array<String>> = ListSpecial
    var JackpotPrize: List<JackpotPrize> = JackpotPrize

    /**
     * Every fragment receives all the results; only position tells it which tab it is.
     */
    override fun getItem(position: Int): Fragment {
        return TabFragment(context, listName, listIcon, position, listMain, ListConsolation, ListSpecial, JackpotPrize)
    }

    override fun getCount(): Int {
        return listName.size
    }

    /**
     * TabLayout.setupWithViewPager puts these titles on the tabs before custom views replace them.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return listName.get(position)
    }
}
