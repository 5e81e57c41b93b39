/*
 * Model of a checkout reply: status fields, the grouped bets in data, and bet_numbers and
 * bet_dates as plain strings.
 */
package com.example.fourdliveresults.models

data class BetCheckoutDataResponse(
    val  msg : String,
    val  status :Int,
    val link:String,
    val appversion:String,
    val device:String,
    val data : BetCheckoutDataListResponse,
     val bet_numbers:String,
      val bet_dates:String

)
