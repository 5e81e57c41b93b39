/*
 * A shared dialog click listener whose onClick ignores the dialog and the button pressed.
 */
package com.example.fourdliveresults

import android.content.DialogInterface

object HistoryResultLoadTicketVoidListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {}
}
