package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.res.Resources
import android.os.Handler
import androidx.viewpager.widget.ViewPager
import com.example.fourdliveresults.R
import com.example.fourdliveresults.SlidingImage_Adapter
import com.viewpagerindicator.CirclePageIndicator
import java.util.Timer
import java.util.TimerTask

class SlideShow {
    var currentPage = 0
    /**
     * Fills the pager with images and advances one page every 3 seconds, wrapping back to the
     * first after the last.
     */
    fun slideShow(viewMain: Activity, resource: Resources, images: Array<String?>, urls:Array<String?>) {
        val mPager = viewMain.findViewById(R.id.pager) as ViewPager
        mPager.adapter = SlidingImage_Adapter(viewMain,images )

        val indicator = viewMain.findViewById(R.id.indicator) as CirclePageIndicator

        indicator.setViewPager(mPager)

        // Scales the 5 dp radius to pixels; at density 2.0 it is 10 px.
        val density = resource.displayMetrics.density

        //Set circle indicator radius
        indicator.radius = 5 * density

        // Auto start of viewpager
        val handler = Handler()
        // Runs on the main thread through the handler, since the timer thread must not touch the
        // pager.
        val Update = Runnable {
            // Reset before the post-increment so index images.size is never requested.
            if (currentPage == images.size) {
                currentPage = 0
            }
            mPager.setCurrentItem(currentPage++, true)
        }
        // Once the activity is destroyed the timer is cancelled at its next tick, so it does not
        // keep posting to, and holding, the pager of a screen that is gone.
        val swipeTimer = Timer()
        swipeTimer.schedule(object : TimerTask() {
            override fun run() {
                if (viewMain.isDestroyed) swipeTimer.cancel() else handler.post(Update)
            }
        }, 3000, 3000)

        // Pager listener over indicator
        indicator.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            // Keeps the auto-advance in step with manual swipes.
            override fun onPageSelected(position: Int) {
                currentPage = position

            }

            override fun onPageScrolled(pos: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(pos: Int) {

            }
        })
    }

}
