/*
 * Handles a tap that removes one cart row: it clears the row's views, subtracts the row's game
 * total from the BuyTicket cart total and shows the new grand total, then drops the entry and its
 * notes from BuyTicket's cart lists before calling setDataCart. State is shared through
 * BuyTicket's mutable fields and through Ref holders, whose elements are read when the tap
 * happens.
 */
package com.example.fourdliveresults

import android.view.View
import android.view.View.OnClickListener
import android.widget.LinearLayout
import android.widget.TextView
import com.example.fourdliveresults.functions.Common
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

class BuyTicketAddCartClickListener(private var buyTicket: BuyTicket,
                                    private var orderCartItem: LinearLayout,
                                    private var gameTotal: Ref.DoubleRef,
                                    private var betNumberLen: Ref.IntRef,
                                    private var uuid: Ref.ObjectRef<String>,
                                    private var companyCodes: Ref.ObjectRef<String>,
                                    private var companyNumberGame: Ref.ObjectRef<String>): OnClickListener {
    override fun onClick(v: View?) {


        // remove ALL child views
        orderCartItem.removeAllViews()

        buyTicket.cartTotal = buyTicket.cartTotal - gameTotal.element

        // change cart grand total.
        Common().formatNumber(buyTicket.cartTotal) {
            val grandTotalTxt = buyTicket.findViewById<TextView>(R.id.buyTicketGrandtotalTxt)
            grandTotalTxt.text = it
        }

        // check empty
        if(buyTicket.cartTotal <= 0) {
            // A bet number of five or more digits selects the Toto empty state, and a shorter one
            // selects the default empty state.
            if(betNumberLen.element >= 5) {
                buyTicket.setCartTotoEmpty(true)
            }else {
                buyTicket.setCartDefaultEmpty(true)
            }
        }


        // get index
        val indexCart = buyTicket.listCartUUID.indexOf(uuid.element)

        buyTicket.removeCartEntry(indexCart)

        val indexNoteCompany = buyTicket.listCartCompanyNote.indexOf(companyCodes.element)

        // The notes change only when the company code is found; otherwise listCartDateNote is
        // neither cleared nor rebuilt.
        if(indexNoteCompany >= 0) {
            val listNote = buyTicket.listCartBetNote[indexNoteCompany]
            val inNoteBet = listNote.indexOf(companyNumberGame.element)

            // reset
            buyTicket.listCartDateNote = ArrayList<String>()

            // Both size checks read the list before anything is removed, so the company note and
            // its bet-note list leave together at the same index.
            if (buyTicket.listCartBetNote[indexNoteCompany].size == 1) {
                buyTicket.listCartCompanyNote.removeAt(indexNoteCompany)
            }

            // rebuild date note
            for (d in buyTicket.listCartDate) {
                for (d2 in d) {
                    val sdf = SimpleDateFormat("yyyy-MM-dd");
                    val dd = sdf.parse(d2)
                    val formatter = SimpleDateFormat("dd/MM")
                    val dateNote: String = formatter.format(dd)
                    if(buyTicket.listCartDateNote.indexOf(dateNote) < 0) {
                        buyTicket.listCartDateNote.add(dateNote)
                    }
                }
            }

            if(listNote.size == 1) {
                buyTicket.listCartBetNote.removeAt(indexNoteCompany)
            }else {
                // With several notes, only the matched one is removed, and an unmatched
                // companyNumberGame leaves the list as it is.
                if(inNoteBet >= 0) {
                    listNote.removeAt(inNoteBet)
                    buyTicket.listCartBetNote[indexNoteCompany] = listNote
                }
            }
        }


        buyTicket.setDataCart()

    }

}
