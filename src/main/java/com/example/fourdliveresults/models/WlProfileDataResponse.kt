/*
 * Holds ticket, commission, win price and profit figures, all kept as strings rather than numbers.
 */
package com.example.fourdliveresults.models

data class WlProfileDataResponse(
    val total_ticket: String,
    val my_ticket: String,
    val my_commission: String,
    val my_win_price: String,
    val total_profit: String,
    val downline_ticket: String

)
