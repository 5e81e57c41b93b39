/*
 * Pairs a list of Withdraw records with msg, status, device and next_url fields.
 */
package com.example.fourdliveresults.models

data class WithdrawDataResponse(
    val msg:String,
    val status:Int,
    val link:String,
    val appversion:String,
    val device:String,
    val next_url:String,
    val data: List<Withdraw>
)
