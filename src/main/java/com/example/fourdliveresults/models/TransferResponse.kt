/*
 * Outer wrapper whose single data field holds the TransferDataResponse list.
 */
package com.example.fourdliveresults.models

data class TransferResponse(
    val data:TransferDataResponse
)
