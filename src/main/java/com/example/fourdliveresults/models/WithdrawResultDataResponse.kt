/*
 * Pairs a Withdraw payload with a message, an integer status, and link, app version and device
 * strings.
 */
package com.example.fourdliveresults.models

data class WithdrawResultDataResponse(
        val msg: String,
        val status: Int,
        val link: String,
        val appversion: String,
        val device: String,
        val data: Withdraw
)
