/*
 * Carries the same fields as ForgotDataResponse, plus a HistoryCommissionListResponse payload in
 * data.
 */
package com.example.fourdliveresults.models

data class HistoryCommissionDataResponse(
    val msg: String,
    val status:Int,
    val link: String,
    val appversion:String,
    val device: String,
    val data: HistoryCommissionListResponse
)
