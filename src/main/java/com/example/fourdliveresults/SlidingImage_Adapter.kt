/*
 * Supplies a ViewPager's pages from an array of image URLs. instantiateItem builds a
 * centre-cropped ImageView, lets Picasso fill it from images[position], adds it to the container
 * at full size and returns it as the page key. isViewFromObject matches that key by identity, and
 * destroyItem removes it.
 */
package com.example.fourdliveresults

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.squareup.picasso.Picasso

/** The banner pager's pages: one image a URL, loaded with Picasso. */
class SlidingImage_Adapter(private val context: Activity, private val images: Array<String?>) : PagerAdapter() {

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        Picasso.get().load(images[position]).into(image)
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
