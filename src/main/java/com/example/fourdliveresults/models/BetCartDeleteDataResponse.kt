/*
 * Carries the msg, status, link, appversion and device fields plus a Double grandtotal.
 */
package com.example.fourdliveresults.models

data class BetCartDeleteDataResponse(

    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val grandtotal: Double
)
