package com.example.fourdliveresults

import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.LinearLayout
import android.widget.TextView
import com.example.fourdliveresults.functions.Common
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * Removes one cart entry, much like the add-cart listener. A uuid no longer in the cart (a second
 * tap) changes nothing, and side lists not filled for every entry are left as they are.
 */
class BuyTicketLoadCartClickListener(private var uuid: Ref.ObjectRef<String>,
                                     private var orderCartItem: Ref.ObjectRef<LinearLayout>,
                                     private var gameTotal: Ref.DoubleRef,
                                     private var cartNumberLen: Ref.IntRef,
                                     private var companyCodes: Ref.ObjectRef<String>,
                                     private var buyTicket: BuyTicket,
                                     private var cartIndex: Ref.IntRef,
                                     private var games: Ref.ObjectRef<ArrayList<String?>?>,
                                     private var buyTicketListCart: Ref.ObjectRef<LinearLayout?>,
                                     private var layoutInflater: Ref.ObjectRef<LayoutInflater?>,
                                     private var param: LinearLayout.LayoutParams

                                     ): OnClickListener {
    override fun onClick(v: View?) {

        // get index of current uuid
        val indexCart = buyTicket.listCartUUID.indexOf(uuid.element)
        // the entry's number as shown, which starts its bet note
        val shownNumber = orderCartItem.element.findViewById<TextView>(R.id.orderCartNumber)?.text.toString()

        // The row is cleared before the lookup is checked; the total is reduced only while the
        // uuid is still in the cart.
        orderCartItem.element.removeAllViews()

        // subtract game total
        if(indexCart >= 0) {
            buyTicket.cartTotal = buyTicket.cartTotal - gameTotal.element
        }

        // change cart grand total.
        Common().formatNumber(buyTicket.cartTotal) {
            val grandTotalTxt = buyTicket.findViewById<TextView>(R.id.buyTicketGrandtotalTxt)
            grandTotalTxt.text = it
        }

        // check empty
        if(buyTicket.cartTotal <= 0) {
            if(cartNumberLen.element >= 5) {
                buyTicket.setCartTotoEmpty(true)
            }else {
                buyTicket.setCartDefaultEmpty(true)
            }
        }

        // If the uuid is unknown, no list is touched, but the cart is still redrawn below.
        if(indexCart >= 0) {

            buyTicket.removeCartEntry(indexCart)

            // As in the add-cart listener, only this entry's bet note is removed, and the company
            // note goes with its last bet note, so the two lists stay parallel.
            val indexNoteCompany = buyTicket.listCartCompanyNote.indexOf(companyCodes.element)

            if(indexNoteCompany >= 0) {
                buyTicket.listCartDateNote = ArrayList<String>()
                val listNote = buyTicket.listCartBetNote[indexNoteCompany]
                val inNoteBet = listNote.indexOfFirst { it.startsWith("$shownNumber ") }
                if(inNoteBet >= 0) {
                    listNote.removeAt(inNoteBet)
                }
                if(listNote.isEmpty()) {
                    buyTicket.listCartCompanyNote.removeAt(indexNoteCompany)
                    buyTicket.listCartBetNote.removeAt(indexNoteCompany)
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
            }
        }



        // The redraw runs whether or not an entry was found.
        buyTicket.setDataCart()


    }
}
