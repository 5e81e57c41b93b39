/*
 * Holds an id and a name alongside two ListResponse lists, dates and games.
 */
package com.example.fourdliveresults.models

data class CompanyDataListResponse(
    val id: String,
    val name: String,
    val dates: List<ListResponse>,
    val games: List<ListResponse>,
)
