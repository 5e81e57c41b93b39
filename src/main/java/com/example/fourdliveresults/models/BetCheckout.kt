/*
 * Gson model of one checkout group; its bet property is read from the JSON key "Bet".
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class BetCheckout (
    val label : String ,
    val list_game : List<Game>,
    @SerializedName("Bet") val bet : List<BetCheckoutList>,
    val total : Double

)
