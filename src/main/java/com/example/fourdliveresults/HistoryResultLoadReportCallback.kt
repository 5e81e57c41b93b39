/*
 * Handles the history-report response for one ticket and fills the HistoryResult screen from it.
 * On success (a body whose data.status is 1), it stores the session id, ticket note, ticket
 * number, cart lists, company ids and fresh cart UUIDs on HistoryResult. It then styles the status
 * label, chooses which bottom actions show, may start a HistoryResultLoadReportTimer, and calls
 * loadTickets last. Any other response, or a transport failure, only shows a toast. Both callbacks
 * hide the progress overlay.
 */
package com.example.fourdliveresults

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.example.fourdliveresults.functions.BuildInflater
import com.example.fourdliveresults.models.BetDetailNumberWinning
import com.example.fourdliveresults.models.Company
import com.example.fourdliveresults.models.HistoryResultResponse
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryResultLoadReportCallback(private val historyResult: HistoryResult): Callback<HistoryResultResponse> {
    override fun onResponse(call: Call<HistoryResultResponse>, response: Response<HistoryResultResponse>) {
        val result: HistoryResultResponse? = response.body()

        val historyResultWrapperProgressBar: RelativeLayout = historyResult.findViewById(R.id.historyResultWrapperProgressBar)
        // Hidden before the status check, so the overlay also goes away for error responses.
        historyResultWrapperProgressBar.visibility = View.INVISIBLE

        // A missing body, a missing data object or any status other than 1 goes to the toast
        // branch at the end.
        if (result != null && result.data?.status == 1) {
            var isShowPrintButton: Boolean = true

            this.historyResult.session_id = result.data?.session_id

            // Lowercased so that, for example, "WON" or "Win" still matches the when branches
            // below.
            val ticket_status: String = (result.data?.ticket_status as String).lowercase()
            val historyResultTicketStatus: TextView = historyResult.findViewById(R.id.historyResultTicketStatus)
            val listWinning: List<BetDetailNumberWinning>? = result.data?.winning
            val label_status: String? = result.data?.label_status

            this.historyResult.buy_ticket_note = result.data?.buy_ticket_note

            // An empty ticket_number leaves the stored number and the title alone; otherwise the
            // title becomes the history label, a space and the number.
            if (!(result.data?.ticket_number.equals(""))) {
                this.historyResult.ticket_number = result.data?.ticket_number

                val topbarTitle: TextView = historyResult.findViewById(R.id.topbarTitle)
                topbarTitle.text = historyResult.resources.getString(R.string.dashboardmenu_history)+" "+this.historyResult.ticket_number
            }

            // Any status not listed here falls to else, which treats the ticket as still voidable:
            // it shows the void item and, while time remains, a countdown.
            when (ticket_status) {
                "winning", "win", "won" -> {
                    historyResultTicketStatus.text = label_status
                    historyResultTicketStatus.setBackgroundColor(historyResult.resources.getColor(R.color.colorAccent))
                    val btn: BottomNavigationView = historyResult.findViewById(R.id.historyResultBottomNavAction)
                    btn.visibility = View.VISIBLE
                    isShowPrintButton = true
                }
                "lose", "loss" -> {
                    historyResultTicketStatus.text = label_status
                    historyResultTicketStatus.setBackgroundColor(historyResult.resources.getColor(R.color.colorBlack))
                    val btn: BottomNavigationView = historyResult.findViewById(R.id.historyResultBottomNavAction)
                    btn.visibility = View.VISIBLE
                    isShowPrintButton = true
                }
                "void" -> {
                    // Unlike the win and lose branches, void only sets the label and its colour
                    // and does not make the bottom navigation visible.
                    historyResultTicketStatus.text = label_status
                    historyResultTicketStatus.setBackgroundColor(Color.parseColor("#b22b30"))
                    isShowPrintButton = true
                }
                else -> {
                    // expired_void_timer must be present here or the !! throws; the value is kept
                    // in start_countdown before it is scaled.
                    this.historyResult.start_countdown = result.data?.expired_void_timer!!.toLong()
                    val btn: BottomNavigationView = historyResult.findViewById(R.id.historyResultBottomNavAction)
                    btn.menu.findItem(R.id.navTicketVoid).setVisible(true)
                    btn.visibility = View.VISIBLE

                    if (this.historyResult.start_countdown > 0) {
                        // A positive value is multiplied by 1000 and becomes the timer total with
                        // a 1000 interval; for example, 90 becomes 90000 and the timer is built as
                        // (historyResult, 90000, 1000).
                        this.historyResult.start_countdown *= 1000
                        this.historyResult.timer_countdown =
                                HistoryResultLoadReportTimer(
                                    this.historyResult, this.historyResult.start_countdown, 1000
                                )
                        this.historyResult.timer_countdown.start()
                    } else {
                        // Zero or negative time left: the cancel panel and the void item that was
                        // just made visible above are hidden again.
                        val historyResultCancel: LinearLayout = historyResult.findViewById(R.id.historyResultCancel)
                        historyResultCancel.visibility = View.GONE
                        btn.menu.findItem(R.id.navTicketVoid).setVisible(false)
                    }

                    val buyTicketWrapperScroll: LinearLayout = historyResult.findViewById(R.id.buyTicketWrapperScroll)
                    var param: ViewGroup.MarginLayoutParams = buyTicketWrapperScroll.layoutParams as ViewGroup.MarginLayoutParams
                    param.bottomMargin = 70

                    // Only this branch clears the flag, so only the winning, losing and void
                    // statuses reach the cancel/rebuy swap below.
                    isShowPrintButton = false
                }
            } // end when (ticket_status)

            // For win, lose and void, the cancel panel is hidden and the rebuy panel shown; in the
            // voidable case both keep their current visibility.
            if (isShowPrintButton) {
                val historyResultCancel: LinearLayout = historyResult.findViewById(R.id.historyResultCancel)
                historyResultCancel.visibility = View.GONE
                val historyResultRebuy: LinearLayout = historyResult.findViewById(R.id.historyResultRebuy)
                historyResultRebuy.visibility = View.VISIBLE
            }

            historyResultTicketStatus.visibility = View.VISIBLE

            val historyResultGrandtotal: TextView = historyResult.findViewById(R.id.historyResultGrandtotal)
            historyResultGrandtotal.text = result.data?.grandtotal

            val historyResultCreated: TextView = historyResult.findViewById(R.id.historyResultCreated)
            historyResultCreated.text = result.data?.ticket_created

            val historyResultTicketNumber: TextView = historyResult.findViewById(R.id.historyResultTicketNumber)
            historyResultTicketNumber.text = result.data?.ticket_number

            // The terms text and its separator line are shown only when terms is not empty;
            // otherwise they keep their layout visibility.
            if (!(result.data?.terms.equals(""))) {
                val historyResultTerms: TextView = historyResult.findViewById(R.id.historyResultTerms)
                historyResultTerms.text = result.data?.terms
                historyResultTerms.visibility = View.VISIBLE

                val historyResultTermsLine: TextView = historyResult.findViewById(R.id.historyResultTermsLine)
                historyResultTermsLine.visibility = View.VISIBLE
            }

            // Every list read with !! must be non-null in a status-1 response, or the call throws
            // before loadTickets is reached; default_games and toto_games may be null.
            this.historyResult.listCart = result.data?.listCart!!
            this.historyResult.listCartCompany = result.data?.listCartCompany!!
            this.historyResult.listCartDate = result.data?.listCartDate!!
            this.historyResult.listCartDateGame = result.data?.listCartDateGame!!
            this.historyResult.listCartCompanyGameType = result.data?.listCartCompanyGameType!!
            this.historyResult.listCartDateGameSO = result.data?.listCartDateGameSO!!
            this.historyResult.listCartDateGameLM = result.data?.listCartDateGameLM!!
            this.historyResult.listCartDateCompany = result.data?.listCartDateCompany!!
            this.historyResult.listCartDateCompanyGame = result.data?.listCartDateCompanyGame!!
            this.historyResult.listCartCompanyGameFormatType = result.data?.listCartCompanyGameFormatType!!
            // The response field listDrawDate is stored under listCartDrawDate.
            this.historyResult.listCartDrawDate = result.data?.listDrawDate!!
            this.historyResult.listCartDateNote = result.data?.listCartDateNote!!
            this.historyResult.listDefaultGame = result.data?.default_games
            this.historyResult.listTotoGame = result.data?.toto_games

            this.historyResult.listCompany = result.data?.companies!!

            // Ids are replaced on every response; a null companies list throws.
            this.historyResult.listCompanyId.clear()
            for (company: Company in this.historyResult.listCompany!!) {
                this.historyResult.listCompanyId.add(company.id.toString())
            }

            // one UUID per cart entry
            this.historyResult.listCartUUID.clear()
            // listCartUUID ends up the same length as listCart, index for index, with new random
            // values on each response.
            for (cart in this.historyResult.listCart!!) {
                this.historyResult.listCartUUID.add(UUID.randomUUID().toString())
            }

            // With no winning entries, the winning list is hidden and no rows are built.
            if (listWinning == null || listWinning.isEmpty()) {
                val buyTicketListWinning: LinearLayout = historyResult.findViewById(R.id.buyTicketListWinning)
                buyTicketListWinning.visibility = View.GONE
            } else if (listWinning.size > 0){
                val buyTicketListWinning: LinearLayout = historyResult.findViewById(R.id.buyTicketListWinning)
                buyTicketListWinning.visibility = View.VISIBLE
                BuildInflater().ListWinning(historyResult, listWinning)
            }

            // Called last, after every field above has been set from this response.
            this.historyResult.loadTickets()
        } else { // end if (result?.data?.status == 1)
            // Shows data.msg; when the body or data is missing, the toast text is null.
            Toast.makeText(historyResult, result?.data?.msg, Toast.LENGTH_SHORT).show()
        } // end if (result?.data?.status == 1) else
    } // end onResponse

    /**
     * Transport-level failure: shows the exception message and hides the overlay, leaving every
     * field stored on HistoryResult unchanged.
     */
    override fun onFailure(call: Call<HistoryResultResponse>, t: Throwable) {
        Toast.makeText(historyResult, t.message, Toast.LENGTH_SHORT).show()
        val historyResultWrapperProgressBar: RelativeLayout = historyResult.findViewById(R.id.historyResultWrapperProgressBar)
        historyResultWrapperProgressBar.visibility = View.INVISIBLE
    } // end onFailure

} // end class
