/*
 * Holds open-ticket data in read-only, non-null properties: status fields, three Game lists, three
 * ListResponse date lists, companies, and company_games and company_dates as lists of lists.
 */
package com.example.fourdliveresults.models

data class OpenTicketDataResponse(

    val msg : String,
    val status : Int,
    val link : String,
    val appversion     : String,
    val device : String,

    val games : List<Game>,
    val default_games : List<Game>,
    val toto_games : List<Game>,

    val companies : List<Company>,
    val company_games : List<List<CompanyGame>>,
    val company_dates : ArrayList<ArrayList<String>>,

    val dates : List<ListResponse>,
    val default_dates : List<ListResponse>,
    val gdlotto_dates : List<ListResponse>
)
