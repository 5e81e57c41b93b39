/*
 * Wraps a single invoice data object under the property data.
 */
package com.example.fourdliveresults.models

data class InvoiceResultResponse(
    val data: InvoiceResultDataResponse
)
