/*
 * Adapter that shows one row per HistoryCommissionListDetail, putting its name, commission,
 * win_profit and total strings into the four text views of
 * activity_history_commission_detail_item. The same list goes to ArrayAdapter, so the row count
 * matches listDetail. Each getView looks up its row by position in listDetail.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.HistoryCommissionListDetail

class GridHistoryCommissionDetail(
    private val context: Activity,
    private val listDetail: List<HistoryCommissionListDetail>
) : ArrayAdapter<HistoryCommissionListDetail>(context, R.layout.activity_history_commission_detail_item, listDetail) {

    /**
     * Inflates a new row on every call, with no parent, and never reuses the recycled view
     * argument. The values are copied as they are, with no number formatting.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.activity_history_commission_detail_item, null)

        val profitDetailName = rowView.findViewById<TextView>(R.id.profitDetailName)
        val profitDetailCommission = rowView.findViewById<TextView>(R.id.profitDetailCommission)
        val profitDetailWinProfit = rowView.findViewById<TextView>(R.id.profitDetailWinProfit)
        val profitDetailTotal = rowView.findViewById<TextView>(R.id.profitDetailTotal)

        profitDetailName.text = listDetail[position].name
        profitDetailCommission.text = listDetail[position].commission
        profitDetailWinProfit.text = listDetail[position].win_profit
        profitDetailTotal.text = listDetail[position].total

        return rowView
    }
}
