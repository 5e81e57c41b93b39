/*
 * Model of a bet reply: message and status fields, plus session, history and invoice ids, all as
 * strings.
 */
package com.example.fourdliveresults.models

data class BetDataResponse (
    val msg :String,
    val status : Int,
    val  link:String,
    val appversion: String,
    val device:String,
    val messages : String,
    val id : String,
    val session_id:String,
    val history_id:String,
    val invoice_id:String
)
