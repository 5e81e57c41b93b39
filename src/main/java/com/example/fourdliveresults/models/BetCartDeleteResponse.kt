/*
 * Wraps a BetCartDeleteDataResponse as its single data property, adding one nesting level.
 */
package com.example.fourdliveresults.models

data class BetCartDeleteResponse(

    val data: BetCartDeleteDataResponse
)
