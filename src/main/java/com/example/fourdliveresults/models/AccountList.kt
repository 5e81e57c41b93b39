package com.example.fourdliveresults.models

/**
 * Last four properties are var, so their nested objects can be replaced after parsing; Account and
 * User cannot.
 */
data class AccountList(
    val Account : Account,
    val User : User,
    val AccountPackageCommission : AccountPackageCommission,
    var AccountPackageCommissionCompany : AccountPackageCommissionCompany,
    var AccountPackageCommissionLotto : AccountPackageCommissionLotto,
    var AccountPackageGame : AccountPackageGame
)
