/*
 * Bank account details, linked to a bank option by its id.
 */
package com.example.fourdliveresults.models

data class AccountBank(
    val id: Int,
    val bank_option_id: Int,
    val account_name: String,
    val account_number: String,
)
