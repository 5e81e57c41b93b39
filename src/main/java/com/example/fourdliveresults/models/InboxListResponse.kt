package com.example.fourdliveresults.models

/**
 * The property is named Bet with a capital letter to match its response key exactly.
 */
data class InboxListResponse(
    val Bet: InboxListItemResponse
)
