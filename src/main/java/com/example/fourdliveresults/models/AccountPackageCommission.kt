/*
 * Pairs an id with a commission stored as a String.
 */
package com.example.fourdliveresults.models

data class AccountPackageCommission(
    val id: Int,
    val commission: String
)
