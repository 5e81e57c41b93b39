/*
 * Carries msg, status, link, appversion and device fields plus a mutable list of banner entries.
 */
package com.example.fourdliveresults.models

data class BannersDataResponse(
    val msg: String,
    val status: Int,

    val link: String,
    val appversion: String,
    val device: String,
    val data: MutableList<BannersDataListResponse>
)
