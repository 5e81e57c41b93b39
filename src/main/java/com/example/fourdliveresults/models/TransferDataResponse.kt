/*
 * Pairs a list of Transfer records with status, msg and next_url fields.
 */
package com.example.fourdliveresults.models

data class TransferDataResponse(
    val msg:String,
    val status:Int,
    val link:String,
    val appversion:String,
    val device:String,
    val next_url:String,
    val data:List<Transfer>
)
