/*
 * Envelope of msg, status, link, appversion and device around an InvoiceResultListResponse.
 */
package com.example.fourdliveresults.models

data class InvoiceResultDataResponse (
    val msg:String,
    val status:Int,
    val link:String,
    val appversion:String,
    val device:String,
    val data:InvoiceResultListResponse
        )
