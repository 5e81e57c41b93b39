/*
 * Pairs message, status code, link, version and device strings with one HistoryCommission value.
 */
package com.example.fourdliveresults.models

data class HistoryCommissionDetailDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data: HistoryCommission
)
