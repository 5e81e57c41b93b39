/*
 * Shows the prize amount for each game in a package type. In read-only mode the stored amount
 * string is shown as it is. In editable mode the input layout is filled with the entry's game_id,
 * type and package_id, plus a spinner of candidate amounts. The candidates step down from amount
 * toward min_amount, and current_value is preselected. Both the candidate strings and the current
 * value go through the same two-decimal rounding, so they compare as equal text.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.PrizePackageGames
import java.util.Locale

class GridItemPrizeAmountPrice(private val context: Activity, private val data: List<PrizePackageGames>, private val editable: Boolean) :
    ArrayAdapter<PrizePackageGames>(context, R.layout.grid_item_prize_amount_price, data) {
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = if (editable) {
            inflater.inflate(R.layout.grid_item_prize_amount_price_input, null)
        } else {
            inflater.inflate(R.layout.grid_item_prize_amount_price, null)
        }
        if (editable) {
            val gameIdTextView = rowView.findViewById<TextView>(R.id.prizeGameId)
            val prizeTypeTextView = rowView.findViewById<TextView>(R.id.prizeType)
            val packageIdTextView = rowView.findViewById<TextView>(R.id.prizePackageId)
            val spinnerAmount = rowView.findViewById<Spinner>(R.id.prizeAmountPrice)
            val spinnerAmountArr = mutableListOf<String>()
            val currentValue = data[position].current_value.toDouble()
            // Rounding to two places and turning the result back into a Double's string gives text
            // such as "12.5" for 12.50. The candidate list below is built the same way, so indexOf
            // can match it.
            val curAmount = String.format(Locale.US, "%.2f", currentValue * 1.0).toDouble().times(1.0).toString()
            val minAmount = data[position].min_amount.toDouble()
            gameIdTextView.text = data[position].game_id
            prizeTypeTextView.text = data[position].type
            packageIdTextView.text = data[position].package_id
            // With a minimum of zero or less, no candidates are added and the spinner stays empty.
            if (minAmount > 0) {
                var x = data[position].amount.toDouble()
                // Step down from the amount, including the first value at or below the minimum
                var loop = true
                // Example: amount 2000 and minimum 1500 use steps of 10, giving 2000.0, 1990.0 and
                // so on down to 1500.0, which is 51 entries. If amount is already at or below the
                // minimum, only that one value is listed.
                while (loop) {
                    if (x <= minAmount) {
                        loop = false
                    }
                    // Repeated subtraction of 0.1 leaves small binary errors, and the two-place
                    // rounding removes them so the labels stay clean.
                    val amountResult = String.format(Locale.US, "%.2f", x * 1.0).toDouble().times(1.0).toString()
                    spinnerAmountArr.add(amountResult)
                    // Larger minimums use coarser steps. For example, a minimum of 600 steps by 5.
                    // Note the boundaries: a minimum of exactly 500 steps by 1, and exactly 100
                    // steps by 0.1.
                    if (minAmount >= 100000) {
                        x -= 100.0
                    } else if (minAmount >= 1000) {
                        x -= 10.0
                    } else if (minAmount > 500) {
                        x -= 5.0
                    } else if (minAmount > 100) {
                        x -= 1.0
                    } else {
                        x -= 0.1
                    }
                }
            }
            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, spinnerAmountArr)
            // indexOf returns -1 when the current value is not among the generated steps.
            val spinnerPosition = spinnerAmountArr.indexOf(curAmount)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerAmount.adapter = adapter
            spinnerAmount.setSelection(spinnerPosition)
        } else {
            val priceTextView = rowView.findViewById<TextView>(R.id.prizeAmountPrice)
            // The read-only value is shown unformatted, as the model's string.
            priceTextView.text = data[position].amount
        }
        return rowView
    }
}
