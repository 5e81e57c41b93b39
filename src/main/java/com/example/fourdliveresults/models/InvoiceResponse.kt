/*
 * Outer wrapper whose data field holds the InvoiceDataResponse with its invoices.
 */
package com.example.fourdliveresults.models

data class InvoiceResponse(
    val data : InvoiceDataResponse
)
