/*
 * Wraps a BannersDataResponse as its single data property, adding one nesting level.
 */
package com.example.fourdliveresults.models

data class BannersResponse(

    val data: BannersDataResponse
)
