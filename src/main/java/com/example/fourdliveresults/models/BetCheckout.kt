package com.example.fourdliveresults.models

/**
 * One checkout group; Bet entries are listed separately from list_game, with a precomputed total.
 */
data class BetCheckout (
    val label : String ,
    val list_game : List<Game>,
    val Bet : List<BetCheckoutList>,
    val total : Double

)
