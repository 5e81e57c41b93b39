/*
 * Has the same msg, status, link, appversion and device fields as CompanyDataResponse, plus one id
 * string.
 */
package com.example.fourdliveresults.models

data class DataListResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val id: String,
)
