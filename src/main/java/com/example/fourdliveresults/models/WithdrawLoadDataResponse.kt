/*
 * Wraps one WithdrawLoad object with msg, status, link, appversion and device fields.
 */
package com.example.fourdliveresults.models

data class WithdrawLoadDataResponse(
    val msg:String,
    val status:Int,
    val link:String,
    val appversion:String,
    val device:String,
    val data:WithdrawLoad
)
