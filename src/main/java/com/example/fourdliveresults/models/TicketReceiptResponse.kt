/*
 * Wraps a TicketReceiptDataResponse under a single data field.
 */
package com.example.fourdliveresults.models

data class TicketReceiptResponse(val data: TicketReceiptDataResponse)
