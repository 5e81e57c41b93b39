/*
 * Opens the detail screen for a tapped history row, chosen by the row's status: "profit" goes to
 * HistoryCommissionDetail, "commission" to HistoryCommission, and every other status to
 * HistoryResult. Each branch sends the same three extras, the history id and the start and end
 * dates from the list's date fields, and clears the current task so the list is not left behind
 * the new screen.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.example.fourdliveresults.HistoryCommission
import com.example.fourdliveresults.HistoryCommissionDetail
import com.example.fourdliveresults.HistoryList
import com.example.fourdliveresults.HistoryResult
import com.example.fourdliveresults.models.HistoryDataResponse
import java.util.Locale

class BuildInflaterListHistoryStatusClickListener(val status: String,val historyId: String,val layoutInflater: LayoutInflater,val data: HistoryDataResponse,val idx: Int,val context: Activity,val historyListLayoutProgressBar: RelativeLayout,val historyListGrid: LinearLayout,val historyListStartDate: EditText,val historyListEndDate: EditText): View.OnClickListener {
    override fun onClick( v: View) {
        // Set before any branch, so the flag is off whichever screen opens.
        HistoryList.set_timer = "off"
        // The match ignores case under the default locale, so "Profit" or "PROFIT" takes the first
        // branch.
        when (status.lowercase(Locale.getDefault())) {
            "profit" -> {
                val intent_profit = Intent(context, HistoryCommissionDetail::class.java)
                intent_profit.putExtra("History.id",historyId)
                // Slashes become dashes, so a date typed as dd/mm/yyyy is sent as dd-mm-yyyy.
                intent_profit.putExtra("History.data_from",historyListStartDate.text.toString().replace("/","-"))
                intent_profit.putExtra("History.date_to",historyListEndDate.text.toString().replace("/","-"))
                intent_profit.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent_profit)
            }
            "commission" -> {
                val intent = Intent(context, HistoryCommission::class.java)
                intent.putExtra("History.id",historyId)
                intent.putExtra("History.data_from",historyListStartDate.text.toString().replace("/","-"))
                intent.putExtra("History.date_to",historyListEndDate.text.toString().replace("/","-"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent)
            }
            else -> {
                val intent = Intent(context, HistoryResult::class.java)
                intent.putExtra("History.id",historyId)
                intent.putExtra("History.data_from",historyListStartDate.text.toString().replace("/","-"))
                intent.putExtra("History.date_to",historyListEndDate.text.toString().replace("/","-"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent)
            }
        }
    }
}
