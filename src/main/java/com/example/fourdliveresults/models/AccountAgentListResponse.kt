/*
 * One agent entry, with a string id and a display name.
 */
package com.example.fourdliveresults.models

data class AccountAgentListResponse(
    val id: String,
    val name: String
)
