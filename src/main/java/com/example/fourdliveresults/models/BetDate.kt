/*
 * One bet date by name, with lists of totals and bet status strings.
 */
package com.example.fourdliveresults.models

data class BetDate (
    val name : String,
    val total : ArrayList<Double>,
    val bet_status :ArrayList<String>
)
