/*
 * Holds transfer and receive values as strings, plus an integer transfer_calc.
 */
package com.example.fourdliveresults.models

data class WlTransferDataResponse(
    val transfer: String,
    val receive: String,
    val transfer_calc: Int
)
