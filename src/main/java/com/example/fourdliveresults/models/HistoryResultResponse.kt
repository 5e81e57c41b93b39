/*
 * Wraps the history result payload, which is held under a single data field.
 */
package com.example.fourdliveresults.models

data class HistoryResultResponse(
    val data : HistoryResultDataResponse
)
