/*
 * Response envelope carrying a list of Bank entries plus invoice_number and session_id.
 */
package com.example.fourdliveresults.models

data class InvoiceResultBankDataResponse (
    val msg:String,
    val status:Int,
    val link:String,
    val appversion:String,
    val device:String,
    val data:List<Bank>,
    val invoice_number:String,
    val session_id:String
        )
