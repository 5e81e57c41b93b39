/*
 * Wraps a MeaningDataResponse under a single field named data.
 */
package com.example.fourdliveresults.models

data class MeaningResponse (
    val data : MeaningDataResponse
)
