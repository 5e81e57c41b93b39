/*
 * Holds one dated, named and titled entry with its total, all kept as strings.
 */
package com.example.fourdliveresults.models

data class HistoryCommissionListResponse(
    val date: String,
    val name: String,
    val title: String,
    val total: String
)
