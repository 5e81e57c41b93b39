/*
 * Envelope carrying msg, status, link, appversion and device alongside an AccountCommission object
 * under data.
 */
package com.example.fourdliveresults.models

data class AccountSettingDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data : AccountCommission
)
