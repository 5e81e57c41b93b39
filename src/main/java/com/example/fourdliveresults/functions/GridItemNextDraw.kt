/*
 * Turns a list of upcoming draw dates into grid cells, each showing day and month text and a
 * nested logo grid built by GridItemNextDrawCompany. All six lists are read at the same position,
 * so each must be at least as long as dates. A cell whose date text equals today's label gets a
 * green rounded background and white text. Tapping a cell opens Login or BuyTicket, depending on
 * the stored user.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.fourdliveresults.BuyTicket
import com.example.fourdliveresults.Login
import com.example.fourdliveresults.R
import com.example.fourdliveresults.storage.SharedPrefManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class GridItemNextDraw (
    private val context: Activity,
    private val dates: ArrayList<String>,
    private val months: ArrayList<String>,
    private val companies: ArrayList<ArrayList<String>>,
    private val date_ids: ArrayList<String>,
    private val date_names: ArrayList<String>,
    private val company_ids: ArrayList<ArrayList<String>>
): ArrayAdapter<String>(context, R.layout.grid_item_next_draw, dates) {
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.grid_item_next_draw, null)
        val roundedLayout: LinearLayout = rowView.findViewById(R.id.nextDrawItemRounded)
        val wrapperLayout: LinearLayout = rowView.findViewById(R.id.nextDrawItemWrapper)
        val date: TextView = rowView.findViewById(R.id.nextDrawItemDate)
        val month: TextView = rowView.findViewById(R.id.nextDrawItemMonth)
        val companyGrid: GridView = rowView.findViewById(R.id.nextDrawItemCompany)

        // Deprecated Date(int, int, int) expects year - 1900; the day offset keeps the weekday in step
        val cal: Calendar = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month1 = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // The label is the locale's short weekday name, a comma, a space and the unpadded day
        // number, so on the 7th it ends in ", 7". A cell is highlighted only when its dates entry
        // has exactly that shape.
        val curDateTime = SimpleDateFormat("EE").format(Date(year, month1, day - 1)).plus(
            ", "
        ).plus(
            day
        )

        val company_name = companies[position]
        val company_id = company_ids[position]

        date.text = dates[position]
        month.text = months[position]

        if (curDateTime == dates[position]) {
            roundedLayout.setBackgroundDrawable(context.resources.getDrawable(R.drawable.box_rounded_date_green))
            date.setTextColor(context.resources.getColorStateList(R.color.colorWhite))
            month.setTextColor(context.resources.getColorStateList(R.color.colorWhite))
        }

        // With fewer than four companies the inner grid uses one column per logo, so two logos
        // give two columns. Four or more keep the layout's own column count.
        if (company_name.size < 4) {
            companyGrid.numColumns = company_name.size
        }

        val grid = GridItemNextDrawCompany(context, company_name)
        companyGrid.adapter = grid

        wrapperLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                var intent = Intent(context, Login::class.java)
                // A stored user id of "0" counts as not logged in and leaves the Login intent in
                // place. Any other id switches to BuyTicket with the draw's date id.
                if (SharedPrefManager.getInstance(context).user.id.toString() != "0") {
                    intent = Intent(context, BuyTicket::class.java)
                    intent.putExtra("BuyTicket.SelectedDateId", date_ids[position])
                    // The "gdlotto" type and the company id are added only when the draw has
                    // exactly one company. company_id[0] then needs company_ids[position] to be
                    // non-empty.
                    if (companies[position].size == 1) {
                        intent.putExtra("BuyTicket.TypeSelectedDate", "gdlotto")
                        intent.putExtra("BuyTicket.SelectedCompany", company_id[0])
                    }
                }

                // Clearing the task makes the new screen replace the current back stack instead of
                // stacking on top of it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        })

        return rowView
    }
}
