/*
 * Same fields as BetSubmitDataResponse, except that it carries no history id.
 */
package com.example.fourdliveresults.models

data class BetVoidDataResponse (
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String
)
