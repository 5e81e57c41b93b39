/*
 * Envelope whose data is a single invoice with its bet lines.
 */
package com.example.fourdliveresults.models

data class InvoiceResultDetailDataResponse (
    val msg:String,
    val status:Int,
    val link:String,
    val appversion:String,
    val device:String,
    val data:InvoiceResultDetailDataListResponse
        )
