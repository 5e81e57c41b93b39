/*
 * Holds results with name and logo lists, four prize groups and draw date fields.
 */
package com.example.fourdliveresults.models

data class ResultDataResponse (
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val names: List<ListResponse>,
    val logos: List<ListResponse>,
    val main_prices: ResultMainPriceResponse,
    val consolation_prices: Array<Array<String>>,
    val special_prices: Array<Array<String>>,
    val jackpot_prices: List<JackpotPrize>,
    val draw_date:String,
    val draw_date_year: Int,
    val draw_date_month: Int,
    val draw_date_day: Int
)
