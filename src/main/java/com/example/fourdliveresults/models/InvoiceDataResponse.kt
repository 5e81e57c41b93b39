/*
 * Carries the response message, status and links alongside the invoice list.
 */
package com.example.fourdliveresults.models

data class InvoiceDataResponse(
    val msg : String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val next_url: String,
    val data : List<Invoice>
)
