/*
 * Immutable record of a message, numeric status, link, app version, device and history id.
 */
package com.example.fourdliveresults.models

data class BetSubmitDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val history_id: String
)
