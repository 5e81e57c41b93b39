/*
 * Describes one invoice row, where every display value, including total and date, stays a String.
 */
package com.example.fourdliveresults.models

data class Invoice(
    val id: Int,
    val title: String,
    val icon: String,
    val invoice_number: String,
    val date: String,
    val status: String,
    val status_color: String,
    val total: String
)
