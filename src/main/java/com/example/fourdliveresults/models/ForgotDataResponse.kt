/*
 * Holds a reply's message, its integer status and the link, app version and device strings.
 */
package com.example.fourdliveresults.models

data class ForgotDataResponse(
   val msg: String,
   val status:Int,
   val link: String,
   val appversion:String,
   val device: String
)
