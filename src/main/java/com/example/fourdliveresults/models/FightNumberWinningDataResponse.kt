/*
 * Shares the msg, status, link, appversion and device fields of DataListResponse, but ends with a
 * messages string instead of id.
 */
package com.example.fourdliveresults.models

data class FightNumberWinningDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val messages: String,
)
