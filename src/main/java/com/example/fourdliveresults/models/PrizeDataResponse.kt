/*
 * Wraps prize package data with status, message, link and version fields.
 */
package com.example.fourdliveresults.models

data class PrizeDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data: PrizeDataListResponse
)
