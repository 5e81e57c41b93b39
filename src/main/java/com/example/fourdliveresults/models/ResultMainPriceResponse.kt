/*
 * Groups the default grid, the digit object with its fiveD and sixD grids, and the alphabet grid,
 * all of string rows.
 */
package com.example.fourdliveresults.models

data class ResultMainPriceResponse(val default: Array<Array<String>>,
                                   val digit: ResultMainPriceDigitResponse,
                                   val alphabet: ArrayList<ArrayList<String>>)
