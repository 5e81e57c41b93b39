/*
 * Handles a tap on one preset top-up amount. It clears the highlighting on the amount options,
 * marks the tapped one green with white text, copies its text into the amount field and restyles
 * the submit button.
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

class TopUpAmountClickListener(val topUpAmountItemNominal: TextView, val topUpAmountItem: LinearLayout, val buildInflater: BuildInflater, val layoutInflater: LayoutInflater, val topUpAmountOption: LinearLayout, val context: Activity, val amountOptions: Array<Array<Int>>, val topUpModalAmountText: EditText, val topUpAmountButton: Button) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Runs first so that only the tapped option stays highlighted after the styling below.
        buildInflater.clearAllSelectedAmount(context ,amountOptions)
        topUpAmountItemNominal.setBackgroundResource(R.drawable.box_rounded_green)
        topUpAmountItemNominal.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))

        // The shown nominal text is copied as it stands, so the field gets exactly the label the
        // user tapped.
        topUpModalAmountText.setText(topUpAmountItemNominal.text.toString())
        topUpAmountButton.setBackgroundResource(R.drawable.button)
    }
}
