/*
 * Carries a balance reply's message, status, link, app version, device and messages text.
 */
package com.example.fourdliveresults.models

data class BalanceDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val messages: String
)
