/*
 * Wraps the prize payload found under the response's data field.
 */
package com.example.fourdliveresults.models

data class PrizeResponse(
    val data: PrizeDataResponse
)
