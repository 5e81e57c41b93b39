/*
 * Holds one named row of commission, win_profit and total values, all kept as strings.
 */
package com.example.fourdliveresults.models

data class HistoryCommissionListDetail(
    val name: String,
    val commission: String,
    val win_profit: String,
    val total: String
)
