package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

/**
 * The response key Bet is capitalised; @SerializedName maps it to bet.
 */
data class InboxListResponse(
    @SerializedName("Bet") val bet: InboxListItemResponse
)
