/*
 * Pairs a game name with its list of price strings.
 */
package com.example.fourdliveresults.models

data class PrizeDataGamesResponse(
    val name: String,
    val price: ArrayList<String>
)
