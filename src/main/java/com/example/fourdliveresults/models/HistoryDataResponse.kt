/*
 * Holds status metadata, a next_url string and seven separate string lists of history fields. The
 * class does not check that these lists have equal lengths, so code reading them together must
 * handle mismatched sizes.
 */
package com.example.fourdliveresults.models

import java.util.ArrayList

data class HistoryDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val next_url: String,
    val history_ids: ArrayList<String>,
    val draw_numbers: ArrayList<String>,
    val dates: ArrayList<String>,
    val times: ArrayList<String>,
    val bet_status: ArrayList<String>,
    val totals: ArrayList<String>,
    val bet_label_status: ArrayList<String>
)
