/*
 * Immutable value pairing a numeric id with url and banner strings.
 */
package com.example.fourdliveresults.models

data class BannersDataListResponse(

    val id: Int,
    val url: String,
    val banner: String
)
