/*
 * Holds next-draw data in read-only, non-null properties: status fields, flat string lists, and
 * companies and company_ids as lists of string lists.
 */
package com.example.fourdliveresults.models

data class NextDrawDataResponse (
    val msg : String,
    val status : Int,
    val link : String,
    val appversion     : String,
    val device : String,

    val dates : ArrayList<String>,
    val months : ArrayList<String>,
    val companies : ArrayList<ArrayList<String>>,
    val date_ids : ArrayList<String>,
    val date_names : ArrayList<String>,
    val company_ids : ArrayList<ArrayList<String>>

)
