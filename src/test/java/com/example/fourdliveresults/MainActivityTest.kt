package com.example.fourdliveresults

import android.view.View
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun startServer() {
        StandIn.start()
    }

    @Test
    fun homeShowsNineTilesAndTheBannersOfTheServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tiles = listOf(R.id.grdTopUp, R.id.grdBuyNumber, R.id.grdResult, R.id.grdWithdraw, R.id.grdBetHistory,
            R.id.grdMeaning, R.id.grdPrizes, R.id.grdNextDraw, R.id.grdGuideline)
        tiles.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }

        val pager = activity.findViewById<ViewPager>(R.id.pager)
        assertTrue(StandIn.idleUntil { pager.adapter != null })
        assertEquals(3, pager.adapter!!.count)
    }
}
