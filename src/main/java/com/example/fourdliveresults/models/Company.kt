/*
 * Immutable record of a company with a numeric id, code, name, logo and number.
 */
package com.example.fourdliveresults.models

data class Company(
    val id: Int,
    val code: String,
    val name: String,
    val logo: String,
    val number: String
)
