package com.example.fourdliveresults.functions

import android.view.View
import android.widget.AdapterView

import com.example.fourdliveresults.AccountSetting

class LottoTakingCommissionListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Position 0 always maps to zero commission; other positions index listLottoCommissions, whose
        // entry must parse as a Double.
        if(position>0) {
            AccountSetting.lotto_taking =AccountSetting.listLottoCommissions[position].toDouble()
        }else{
            AccountSetting.lotto_taking=0.0
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        // Another interface callback
    }
}
