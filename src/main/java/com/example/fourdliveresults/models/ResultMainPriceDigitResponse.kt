/*
 * Holds the fiveD and sixD string grids that ResultMainPriceResponse exposes as digit.
 */
package com.example.fourdliveresults.models

data class ResultMainPriceDigitResponse(val fiveD: Array<Array<String>>,
                                        val sixD: Array<Array<String>>,
)
