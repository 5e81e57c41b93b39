/*
 * Holds an account-list reply: status, message, app details, commission strings, three
 * PrizePackages lists and the accounts.
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class AccountListDataResponse(
    val msg : String,
    val status : Int,
    val link : String,
    val appversion : String,
    val device : String,
    val commission : String,
    val gdl_commission : String,
    val lotto_commission : String,
    @SerializedName("Package") val `package` : List<PrizePackages>,
    @SerializedName("PackageGDL") val packageGDL : List<PrizePackages>,
    @SerializedName("PackageLotto") val packageLotto : List<PrizePackages>,
    val next_url : String,
    val data : List<AccountList>
)
