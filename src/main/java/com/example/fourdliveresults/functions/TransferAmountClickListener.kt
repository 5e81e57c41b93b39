/*
 * Click handler for one preset amount tile in a transfer modal. buildInflater first clears the
 * highlight on all tiles listed in amountOptions. Then this tile gets a green background and white
 * text, its text is copied into the amount field, the confirm button gets the normal button
 * background, and the keyboard is closed.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.fourdliveresults.R

internal class TransferAmountClickListener(
    private val topUpAmountItemNominal: TextView,
    private val topUpAmountItem: LinearLayout,
    private val buildInflater: BuildInflater,
    private val layoutInflater: LayoutInflater,
    private val amountOption: LinearLayout?,
    private val activity: Activity,
    private val amountOptions: Array<Array<Int>>,
    private val modalAmountText: EditText,
    private val amountButton: Button
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Clearing has to come first, or it would also reset the tile that is about to be
        // highlighted.
        buildInflater.clearAllSelectedTransferSendAmount(activity, amountOptions)
        topUpAmountItemNominal.setBackgroundResource(R.drawable.box_rounded_green)
        topUpAmountItemNominal.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite))
        modalAmountText.setText(topUpAmountItemNominal.text.toString())
        amountButton.setBackgroundResource(R.drawable.button)
        EventKeyboard().closeKeyboard(activity, amountOption?.windowToken)
    }
}
