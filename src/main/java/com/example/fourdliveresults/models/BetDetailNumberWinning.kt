/*
 * Immutable record of one winning number, its win type and total win price.
 */
package com.example.fourdliveresults.models

data class BetDetailNumberWinning (
    val id:String,
    val number:String,
    val win_type:String,
    val total_win_price:Double
)
