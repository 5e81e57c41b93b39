/*
 * Holds one invoice's identifiers, text, amounts, status, bank choices and two Boolean flags as
 * immutable values.
 */
package com.example.fourdliveresults.models

/**
 * Every property is non-null and must be supplied at construction.
 */
data class InvoiceResultListResponse(
    val id: Int,
    val session_id: String,
    val invoice_number: String,
    val title: String,
    val sub_title: String,

    val icon: String,

    val currency: String,
    val amount: Double,
    val topup: Double,
    val grandtotal: Double,
    val status: String,
    val Bank: List<Bank>,
    val SelectedBank: Bank,
    val type: String,
    val flag_so: Boolean,
    val flag_lm: Boolean
)
