/*
 * Has the same msg, status, link, appversion and device fields as the receipt data, plus one
 * messages string.
 */
package com.example.fourdliveresults.models

data class TotalStakesDataResponse(val msg: String,
                                   val status: Int,
                                   val link: String,
                                   val appversion: String,
                                   val device: String,
                                   val messages: String)
