/*
 * Holds msg, status, link, appversion and device fields, a list of Bank entries whose contents can
 * change though the property is val, and currency, total, minimum deposit and date.
 */
package com.example.fourdliveresults.models

data class BankDataResponse(

    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data: MutableList<Bank>,
    val currency: String,
    val total: Double,
    val min_deposit: Double,
    val date: String
)
