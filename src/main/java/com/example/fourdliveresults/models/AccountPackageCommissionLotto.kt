/*
 * Same shape as the company variant: an integer id plus a commission held as a string.
 */
package com.example.fourdliveresults.models

data class AccountPackageCommissionLotto (
    val id : Int,
    val commission : String
    )
