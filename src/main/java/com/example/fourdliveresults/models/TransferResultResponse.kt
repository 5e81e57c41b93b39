/*
 * Outer wrapper whose single data field holds a TransferResultDataResponse.
 */
package com.example.fourdliveresults.models

data class TransferResultResponse(
    val data:TransferResultDataResponse
)
