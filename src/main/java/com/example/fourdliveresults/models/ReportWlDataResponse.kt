/*
 * Carries WlDataResponse rows, a summary of the same type, Account, User and next_url.
 */
package com.example.fourdliveresults.models

data class ReportWlDataResponse (
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val next_url: String,
    val data: List<WlDataResponse>,
    val account: Account,
    val user: User,
    val summary: WlDataResponse
)
