/*
 * Immutable value holding one bank's numeric id plus code, name and logo strings.
 */
package com.example.fourdliveresults.models

data class Bank(

    val id: Int,
    val code: String,
    val name: String,
    val logo: String
)
