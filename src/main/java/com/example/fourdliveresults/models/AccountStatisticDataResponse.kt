/*
 * Same envelope fields as the other responses, but data arrives as a plain string.
 */
package com.example.fourdliveresults.models

data class AccountStatisticDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data : String
)
