/*
 * Drills into an account's report by reopening ReportWL in a fresh task, with that account as
 * parent and the current date range sent with dashes in place of slashes.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.example.fourdliveresults.ReportWL

class BuildInflaterListReportWlClickListener(val accountId: Int,val layoutInflater: LayoutInflater,val wlListGrid: LinearLayout,val context: Activity,val startDate: EditText,val endDate: EditText,val idx: Int): View.OnClickListener {
    override fun onClick(v: View?) {
        ReportWL.set_timer = "off"
        val intent = Intent(context, ReportWL::class.java)
        intent.putExtra("Report.parent_id",accountId.toString())
        // ReportWL.parent_id is read before the launch and sent as the last parent, so the new
        // screen is told which level it was opened from.
        intent.putExtra("Report.last_parent_id",ReportWL.parent_id)
        intent.putExtra("Report.data_from",startDate.text.toString().replace("/","-"))
        intent.putExtra("Report.date_to",endDate.text.toString().replace("/","-"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }
}
