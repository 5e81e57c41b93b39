/*
 * Toggles one company in BuyTicket's listSelectedCompany when its view is tapped, and colours that
 * view accent when selected or grey when deselected. It then asks BuyTicket to recheck its text by
 * company, and reloads games and dates, so those lists follow the new selection.
 */
package com.example.fourdliveresults

import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class BuyTicketCompanyClickListener(private var companyId: Ref.ObjectRef<String>,
                                    private var buyTicket: BuyTicket,
                                    private var layoutInflater: Ref.ObjectRef<LayoutInflater?>,
                                    private val context: BuyTicket,
                                    private var drawCompanyList: Ref.ObjectRef<ArrayList<String>>,
                                    private var idx: Ref.IntRef,
                                    private var companyCount: Ref.IntRef,
                                    private var viewList: Ref.ObjectRef<View?>,
                                    private var buyTicketListCompany: Ref.ObjectRef<LinearLayout?>): OnClickListener {
    override fun onClick(v: View?) {
        val cid = companyId.element

        // The company is added if it is absent and removed if it is present, so a second tap
        // undoes the first.
        if (buyTicket.listSelectedCompany.indexOf(cid) < 0) {
            buyTicket.listSelectedCompany.add(cid)
                v?.setBackgroundColor(context.resources.getColor(R.color.colorAccent))

        } else {
            buyTicket.listSelectedCompany.remove(cid)
                v?.setBackgroundColor(context.resources.getColor(R.color.colorGrey))
        }

        // Runs after the selection has changed, so the checks and reloads see the updated list.
        buyTicket.checkTextByCompany()

       buyTicket.BuyTicketLoadGame()
       buyTicket.BuyTicketLoadDate()

    }

}
