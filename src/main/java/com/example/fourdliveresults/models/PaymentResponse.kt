/*
 * Wraps the payment fields under a single data property.
 */
package com.example.fourdliveresults.models

data class PaymentResponse(
  val data: PaymentListResponse
)
