package com.example.fourdliveresults.functions

import android.view.View
import android.widget.AdapterView

import com.example.fourdliveresults.AccountSetting

class PositionTakingCommissionListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Position 0 always maps to zero commission; other positions index listCommissions and
        // must parse as a Double.
        if(position>0) {
            AccountSetting.position_taking=AccountSetting.listCommissions[position].toDouble()
        }else{
            AccountSetting.position_taking=0.0
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        // Another interface callback
    }
}
