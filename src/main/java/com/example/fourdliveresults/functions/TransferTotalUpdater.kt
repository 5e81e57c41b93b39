/*
 * A String callback that writes the result into transferTotal, prefixed by the transfer's currency
 * and a space: currency "X" with result "12.50" shows "X 12.50".
 */
package com.example.fourdliveresults.functions

import android.widget.TextView

import com.example.fourdliveresults.models.Transfer

class TransferTotalUpdater(private val transferTotal: TextView, private val transfer: Transfer) : (String)->Unit {
    override fun invoke(result: String) {
        transferTotal.text = "${transfer.currency} ${result}"
    }

}
