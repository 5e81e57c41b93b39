/*
 * Carries msg, an integer status, link, appversion and device, plus listCompany and listImg, both
 * ListResponse lists.
 */
package com.example.fourdliveresults.models

data class CompanyDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val listCompany: List<ListResponse>,
    val listImg: List<ListResponse>,
)
