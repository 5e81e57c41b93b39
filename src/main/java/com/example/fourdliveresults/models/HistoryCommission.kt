package com.example.fourdliveresults.models

/**
 * Commission history for one date, with grandtotal kept as a String and its detail rows.
 */
data class HistoryCommission (
    val date: String,
    val title: String,
    val grandtotal: String,
    val Detail: List<HistoryCommissionListDetail>
)
