/*
 * Carries the shared message, status, link, app version and device fields, plus three ListResponse
 * lists and a next_url string.
 */
package com.example.fourdliveresults.models

data class MeaningDataResponse (
    val msg : String,
    val status : Int,
    val link : String,
    val appversion : String,
    val device : String,
    val listNumber : List<ListResponse>,
    val listDesc : List<ListResponse>,
    val listImg : List<ListResponse>,
    val next_url : String
)
