/*
 * Immutable record of one bet number with its game, date, company id, status and total.
 */
package com.example.fourdliveresults.models

data class BetDetailNumber (
    val logo:String,
    val number:String,
    val game:String,
    val date:String,
    val company_id:Int,
    val bet_status:String,
    val total:Double
)
