/*
 * Dialog listener that cancels its dialog whichever button was pressed.
 */
package com.example.fourdliveresults

import android.content.DialogInterface

object BuyTicketCheckLoginCancelListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
       dialog?.cancel()
    }

}
