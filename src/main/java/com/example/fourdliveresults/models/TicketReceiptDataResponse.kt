/*
 * Carries a message, integer status, link, app version and device string, plus string lists of
 * company logos, numbers, dates, game names and game totals.
 */
package com.example.fourdliveresults.models

data class TicketReceiptDataResponse(val msg: String,
                                     val status: Int,
                                     val link: String,
                                     val appversion: String,
                                     val device: String,
                                     val company_logos: ArrayList<String>,
                                     val numbers: ArrayList<String>,
                                     val dates: ArrayList<String>,
                                     val game_names: ArrayList<String>,
                                     val game_totals: ArrayList<String>,
                                     val all_total: String
)
