/*
 * Outer wrapper placing InvoiceResultDetailDataResponse under a data field.
 */
package com.example.fourdliveresults.models

data class InvoiceResultDetailResponse (
    val data:InvoiceResultDetailDataResponse
)
