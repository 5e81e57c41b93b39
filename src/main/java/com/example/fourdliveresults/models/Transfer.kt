/*
 * Holds one transfer record; every field except the Int id is a String, so dates, amounts, colours
 * and statuses stay unparsed text.
 */
package com.example.fourdliveresults.models

data class Transfer(
    val id:Int,
    val transfer_number:String,
    val date:String,
    val status:String,
    val status_color:String,
    val currency:String,
    val amount:String,
    val phone_number:String,
    val transaction_status:String,
    val share_content:String,
    val remarks:String,
    val mls_id:String,
    val expired_date:String,
    val sender:String,
    val type:String,
)
