/*
 * Loads a tapped downline account into the settings form. It rebuilds the three taking option
 * lists in the shared AccountSetting in 0.5 steps up to each maximum, then selects the account's
 * current values. It fills or hides the three prize grids from the package lists captured with the
 * row, and finally hides the account list search wrapper. AccountSetting is static, so the id and
 * lists set here stay in place after the click returns.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import com.example.fourdliveresults.AccountSetting
import com.example.fourdliveresults.R
import com.example.fourdliveresults.models.PrizePackages

/**
 * Every value is captured when the row is built, so a tap shows the account as it was then;
 * onClick makes no request.
 */
class BuildInflaterListDownlineClickListener(val accountId: Int,val accountName: String,val commission: String,val gdlCommission: String,val lottoCommission: String,val packages: List<PrizePackages>?,val packageGdls: List<PrizePackages>?,val packageLottos: List<PrizePackages>?,val buildInflater: BuildInflater,val layoutInflater: LayoutInflater,val accountListGrid: LinearLayout,val context: Activity,val prizeGrid: GridViewDrawDate,val prizeGdLottoGrid: GridViewDrawDate,val prizeLottoGrid: GridViewDrawDate): View.OnClickListener {
    override fun onClick(v: View) {
        val settingLayout = context.findViewById<View>(R.id.accountListWrapperSearch) as RelativeLayout
        val settingAccountName = context.findViewById<View>(R.id.settingAccountName) as EditText
        val settingPositionTaking = context.findViewById<View>(R.id.settingPositionTaking) as Spinner
        val settingGdlTaking = context.findViewById<View>(R.id.settingGdlTaking) as Spinner
        val settingLottoTaking = context.findViewById<View>(R.id.settingLottoTaking) as Spinner

        // Stored in shared static state rather than on the form, so it stays set after this
        // listener returns.
        AccountSetting.account_id = accountId
        settingAccountName.setText(accountName)

        // New lists replace the old ones, so options from an account viewed earlier never pile up
        // with these.
        AccountSetting.listCommissions = ArrayList<String>()
        AccountSetting.listGDLCommissions = ArrayList<String>()
        AccountSetting.listLottoCommissions = ArrayList<String>()

        // Options go from 0.0 in steps of 0.5 up to and including the first value reaching the maximum
        var flag = true
        var positionOption = 0.0
        // With a maximum of 0 the loop adds only 0.0; with a maximum of 1.2 it adds 0.0, 0.5, 1.0
        // and 1.5. Steps of 0.5 are exact in binary floating point, so the sums never drift.
        while (flag){
            if(positionOption >= AccountSetting.max_position_taking){
                flag = false
            }

            AccountSetting.listCommissions.add(positionOption.toString())

            positionOption += 0.5
        }

        // The GD and lotto lists follow the same rule, each with its own maximum.
        var flag_gdl = true
        var gdlOption = 0.0
        while (flag_gdl){
            if(gdlOption >= AccountSetting.max_gdl_taking){
                flag_gdl = false
            }

            AccountSetting.listGDLCommissions.add(gdlOption.toString())

            gdlOption += 0.5
        }

        var flag_lotto = true
        var lottoOption = 0.0
        while (flag_lotto){
            if(lottoOption >= AccountSetting.max_lotto_taking){
                flag_lotto = false
            }

            AccountSetting.listLottoCommissions.add(lottoOption.toString())

            lottoOption += 0.5
        }

        // Runs only after all three lists are rebuilt and before the selections below, which are
        // indexes into those same lists.
        buildInflater.buildSelectCommission(context)

        // The stored value is parsed and printed again so it matches the lists' Double.toString
        // form: "2" and "2.00" both become "2.0" and are found.
        settingPositionTaking.setSelection(AccountSetting.listCommissions.indexOf(commission.toDouble().toString()))
        settingGdlTaking.setSelection(AccountSetting.listGDLCommissions.indexOf(gdlCommission.toDouble().toString()))
        settingLottoTaking.setSelection(AccountSetting.listLottoCommissions.indexOf(lottoCommission.toDouble().toString()))

        prizeGrid.emptyView
        prizeGdLottoGrid.emptyView
        prizeLottoGrid.emptyView
        // The main prize grid is never hidden; when the list is empty its adapter is dropped, so
        // an earlier account's prizes are neither shown nor saved for this one.
        if(packages != null && packages.size > 0) {
            val packagesAdapter = GridItemPrizes(context,packages,true)
            prizeGrid.adapter = packagesAdapter
        } else{
            prizeGrid.adapter = null
        }
        // The GD and lotto grids are hidden and emptied when their package list is null or empty,
        // so an earlier account's prizes are neither left showing nor read by savePrize.
        if(packageGdls != null && packageGdls.size > 0) {
            prizeGdLottoGrid.visibility = View.VISIBLE
            val gdlAdapter = GridItemPrizes(context,packageGdls,true)
            prizeGdLottoGrid.adapter = gdlAdapter
        } else{
            prizeGdLottoGrid.visibility = View.GONE
            prizeGdLottoGrid.adapter = null
        }

        if(packageLottos != null && packageLottos.size > 0) {
            prizeLottoGrid.visibility = View.VISIBLE

            val lottoAdapter = GridItemPrizes(context,packageLottos,true)
            prizeLottoGrid.adapter = lottoAdapter
        } else{
            prizeLottoGrid.visibility = View.GONE
            prizeLottoGrid.adapter = null
        }

        settingLayout.visibility = View.GONE

    }
}
