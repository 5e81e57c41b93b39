/*
 * Wraps one OpenTicketDataResponse under a single non-null data property.
 */
package com.example.fourdliveresults.models

data class OpenTicketResponse(

    val data: OpenTicketDataResponse
)
