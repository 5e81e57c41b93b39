package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

/**
 * Last three properties are var, so their nested objects can be replaced after parsing; the first
 * three cannot.
 */
data class AccountList(
    @SerializedName("Account") val account : Account,
    @SerializedName("User") val user : User,
    @SerializedName("AccountPackageCommission") val accountPackageCommission : AccountPackageCommission,
    @SerializedName("AccountPackageCommissionCompany") var accountPackageCommissionCompany : AccountPackageCommissionCompany,
    @SerializedName("AccountPackageCommissionLotto") var accountPackageCommissionLotto : AccountPackageCommissionLotto,
    @SerializedName("AccountPackageGame") var accountPackageGame : AccountPackageGame
)
