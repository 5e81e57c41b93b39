/*
 * Wraps InvoiceResultBankDataResponse under a single outer data field.
 */
package com.example.fourdliveresults.models

data class InvoiceResultBankResponse (
    val data:InvoiceResultBankDataResponse
    )
