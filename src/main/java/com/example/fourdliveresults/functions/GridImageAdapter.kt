/*
 * Grid adapter that shows each string in itemList as a label next to the launcher icon. The super
 * constructor gets no items, so getCount supplies the size. Views are recycled through an
 * ItemHolder kept in each view's tag, so findViewById runs only when a view is first inflated.
 */
package com.example.fourdliveresults.functions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.example.fourdliveresults.R

class GridImageAdapter(context: Context, private val resource: Int, private val itemList: Array<String>?) :
    ArrayAdapter<GridImageAdapter.ItemHolder>(context, resource) {

    override fun getCount(): Int {
        // This override is needed because the base adapter holds no items. A null itemList gives
        // 0, so getView is never asked for a position in that case.
        return itemList?.size ?: 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ItemHolder

        // A recycled view already carries its ItemHolder in its tag. Only a new view needs
        // inflating and looking up.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(resource, null)
            holder = ItemHolder()
            holder.name = view.findViewById<View>(R.id.grdMeaningItemText) as TextView
            holder.icon = view.findViewById<View>(R.id.grdMeaningItemImg) as ImageView
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ItemHolder
        }

        holder.name!!.text = itemList!![position]
        // Every cell gets the same launcher icon, and only the text changes per position.
        holder.icon!!.setImageResource(R.mipmap.ic_launcher)
        return view
    }

    /**
     * Caches one cell's views. Both fields are set once, when the cell is inflated.
     */
    class ItemHolder {
        var name: TextView? = null
        var icon: ImageView? = null
    }
}
