package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

/**
 * The property is named Bet with a capital letter to match its response key exactly.
 */
data class InboxListResponse(
    @SerializedName("Bet") val bet: InboxListItemResponse
)
