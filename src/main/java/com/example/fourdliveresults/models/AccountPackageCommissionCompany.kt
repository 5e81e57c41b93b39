/*
 * Pairs an integer id with a commission value kept as a string, not a number.
 */
package com.example.fourdliveresults.models

data class AccountPackageCommissionCompany (
    val id : Int,
    val commission : String
    )
