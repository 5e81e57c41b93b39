package com.example.fourdliveresults.models

/**
 * Pairs one number's detail with the dates it is bet on.
 */
data class BetCheckoutList(
    val data : BetDetailNumber,
    val Date : ArrayList<BetDate>
)
