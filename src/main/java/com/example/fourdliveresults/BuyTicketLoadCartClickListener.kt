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
                                     private var idxInlined: Ref.IntRef,
                                     private var games: Ref.ObjectRef<ArrayList<String?>?>,
                                     private var buyTicketListCart: Ref.ObjectRef<LinearLayout?>,
                                     private var layoutInflater: Ref.ObjectRef<LayoutInflater?>,
                                     private var param: LinearLayout.LayoutParams

                                     ): OnClickListener {
    override fun onClick(v: View?) {

        // get index of current uuid
        val combineUUID = buyTicket.listCartUUID.indexOf(uuid.element)
        // the entry's number as shown, which starts its bet note
        val shownNumber = orderCartItem.element.findViewById<TextView>(R.id.orderCartNumber)?.text.toString()

        // The row is cleared before the lookup is checked; the total is reduced only while the
        // uuid is still in the cart.
        orderCartItem.element.removeAllViews()

        // subtract game total
        if(combineUUID >= 0) {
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
        if(combineUUID >= 0) {

            // clear list cart
            buyTicket.listCart.removeAt(combineUUID)
            buyTicket.listCartUUID.removeAt(combineUUID)
            buyTicket.listCartCompany.removeAt(combineUUID)
            buyTicket.listCartDate.removeAt(combineUUID)
            buyTicket.listCartDateGame.removeAt(combineUUID)
            buyTicket.listCartCompanyType.removeAt(combineUUID)
            buyTicket.listCartCompanyGameType.removeAt(combineUUID)

            // cartCompanyGameFormatType
            if(buyTicket.listCartCompanyGameFormatType == null || buyTicket.listCartCompanyGameFormatType!!.size <= buyTicket.listCart.size) {

            }else {
                buyTicket.listCartCompanyGameFormatType!!.removeAt(combineUUID)
            }

            // These three lists are trimmed only when they hold one more entry than the cart now
            // does, since they are not always filled for every entry.
            if(buyTicket.listCartDateGameSO.size > buyTicket.listCart.size) {
                buyTicket.listCartDateGameSO.removeAt(combineUUID)
            }


            if(buyTicket.listCartDateCompany.size > buyTicket.listCart.size) {
                buyTicket.listCartDateCompany.removeAt(combineUUID)
            }


            if(buyTicket.listCartDateCompanyGame.size > buyTicket.listCart.size) {
                buyTicket.listCartDateCompanyGame.removeAt(combineUUID)
            }


            // As in the add-cart listener, only this entry's bet note is removed, and the company
            // note goes with its last bet note, so the two lists stay parallel.
            val indexCart = buyTicket.listCartCompanyNote.indexOf(companyCodes.element)

            if(indexCart >= 0) {
                buyTicket.listCartDateNote = ArrayList<String>()
                val listNote = buyTicket.listCartBetNote[indexCart]
                val inNoteBet = listNote.indexOfFirst { it.startsWith("$shownNumber ") }
                if(inNoteBet >= 0) {
                    listNote.removeAt(inNoteBet)
                }
                if(listNote.isEmpty()) {
                    buyTicket.listCartCompanyNote.removeAt(indexCart)
                    buyTicket.listCartBetNote.removeAt(indexCart)
                }

                // rebuild date note
                for (d in buyTicket.listCartDate) {
                    for (d2 in d) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd");
                        val dd = sdf.parse(d2)
                        val formatter = SimpleDateFormat("dd/MM")
                        val strNewDate2: String = formatter.format(dd)
                        if(buyTicket.listCartDateNote.indexOf(strNewDate2) < 0) {
                            buyTicket.listCartDateNote.add(strNewDate2)
                        }
                    }
                }
            }
        }



        // The redraw runs whether or not an entry was found.
        buyTicket.setDataCart()


    }
}
