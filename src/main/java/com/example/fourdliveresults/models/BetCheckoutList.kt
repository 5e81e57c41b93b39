/*
 * Pairs one bet's number details with its dates, read from the JSON key "Date".
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class BetCheckoutList(
    val data : BetDetailNumber,
    @SerializedName("Date") val date : ArrayList<BetDate>
)
