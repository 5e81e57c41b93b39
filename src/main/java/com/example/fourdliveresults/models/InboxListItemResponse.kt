/*
 * Holds one inbox entry, the object found under the Bet key of InboxListResponse.
 */
package com.example.fourdliveresults.models

data class InboxListItemResponse(
    val id: Int,
    val user_id: Int,
    val account_id: Int,
    val game_format_id: Int,
    val package_id: Int,
    val no_id: String,
    val page_no: String,
    val no_hp: String,
    val grandtotal: Float,
    val note: String,
    val note_detail: String,
    val active: Int,
    val status: Int,
    val created: String,
)
