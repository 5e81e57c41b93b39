/*
 * Holds one game entry of a prize package, every value kept as text.
 */
package com.example.fourdliveresults.models

data class PrizePackageGames(
    val game_id: String,
    val game_name: String,
    val package_id: String,
    val type: String,
    val amount: String,
    val min_amount: String,
    val current_value: String
)
