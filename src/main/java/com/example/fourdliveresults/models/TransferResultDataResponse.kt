/*
 * Has the same metadata as TransferDataResponse, but holds one Transfer and no next_url.
 */
package com.example.fourdliveresults.models

data class TransferResultDataResponse(
    val msg:String,
    val status:Int,
    val link:String,
    val appversion:String,
    val device:String,
    val data:Transfer
)
