/*
 * Holds one payment reply: a numeric status and message, plus string fields for the payment link,
 * order, member, currency, amount, callback URLs and signature.
 */
package com.example.fourdliveresults.models

data class PaymentListResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val payment_url: String,
    val invoice_id: String,
    val version: String,
    val partner_code: String,
    val order_id: String,
    val member_id: String,
    val currency: String,
    val amount: String,
    val backend_url: String,
    val redirect_url: String,
    val sign: String,
    val remarks: String
)
