/*
 * Holds one account record: its ids, package, credit limit, balance and commission settings.
 */
package com.example.fourdliveresults.models

data class Account(
    val id: Int,
    val parent_id: Int,
    val user_id: Int,
    var package_id: Int,
    var mls_id: String,
    var reference_id: Int,
    var credit_limit: Float,
    var balance: Float,
    var game_format_id: Int,
    var check_commission: Float,
)
