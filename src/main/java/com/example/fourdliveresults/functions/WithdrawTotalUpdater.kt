/*
 * A String callback that writes the result into withdrawTotal, prefixed by the withdraw's currency
 * and a space: currency "X" with result "5.00" shows "X 5.00".
 */
package com.example.fourdliveresults.functions

import android.widget.TextView

import com.example.fourdliveresults.models.Withdraw

class WithdrawTotalUpdater(private val withdrawTotal: TextView, private val withdraw: Withdraw) : (String)->Unit {
    override fun invoke(result: String) {
        withdrawTotal.text = "${withdraw.currency} ${result}"
    }
}
