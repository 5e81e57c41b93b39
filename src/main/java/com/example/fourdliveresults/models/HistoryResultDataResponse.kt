/*
 * Holds one response record: status and message fields, ticket details and totals, cart lists
 * nested up to four levels deep, game, company and winning lists, and a few flags and timers.
 */
package com.example.fourdliveresults.models

/**
 * As a data class, it generates equals, hashCode, copy and toString from all of these constructor
 * properties. Every property is a non-null val, so a value must be supplied for each one. The
 * ArrayList contents can still be changed in place.
 */
data class HistoryResultDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val buy_ticket_note: String,
    val ticket_number: String,
    val ticket_status: String,
    val ticket_created: String,
    val grandtotal: String,
    val data: BetCheckoutDataListResponse,
    val terms: String,
    val session_id: String,
    val listCart: ArrayList<String>,
    val listCartCompany: ArrayList<ArrayList<String>>,
    val listCartDate: ArrayList<ArrayList<String>>,
    val listCartDateGame: ArrayList<ArrayList<ArrayList<String>>>,
    val listCartCompanyGameType: ArrayList<String>,
    val default_games: List<Game>,
    val toto_games: List<Game>,
    val companies: List<Company>,
    val listCartDateGameSO: ArrayList<ArrayList<ArrayList<String>>>,
    val listCartDateGameLM: ArrayList<ArrayList<ArrayList<String>>>,
    val listCartDateCompany: ArrayList<ArrayList<ArrayList<String>>>,
    val listCartDateCompanyGame: ArrayList<ArrayList<ArrayList<ArrayList<String>>>>,
    val winning: List<BetDetailNumberWinning>,
    val listCartCompanyGameFormatType: ArrayList<String>,
    val expired_void_timer: Int,
    val allow_delete: Boolean,
    val label_status: String,
    val listDrawDate: ArrayList<ArrayList<String>>,
    val listCartDateNote: ArrayList<String>
)
