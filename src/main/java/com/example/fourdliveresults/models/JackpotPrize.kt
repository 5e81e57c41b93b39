/*
 * Holds jackpot prize details as strings; only the first three properties are read-only.
 */
package com.example.fourdliveresults.models

data class JackpotPrize(
    val jackpot_prize: String,
    val jackpot_bonus: String,
    val jackpot_number: String,
    var jackpot_unit: String,
    var jackpot_winner: String,
    var jackpot_payout: String,
    var jp_unit: String,
    var video_link: String,

    )
