/*
 * Wraps one DataListResponse under data, with nothing else in the outer layer.
 */
package com.example.fourdliveresults.models

data class DataResponse(
    val data: DataListResponse,
)
