/*
 * Carries the status code, message text, link, app version and device fields of a response
 * payload.
 */
package com.example.fourdliveresults.models

data class WinningDataResponse (
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val messages: String,
)
