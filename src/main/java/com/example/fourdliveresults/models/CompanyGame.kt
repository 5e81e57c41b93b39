/*
 * Holds four non-null strings, game_id, company_id, slug and digit, so digit is text, not a
 * number.
 */
package com.example.fourdliveresults.models

data class CompanyGame (

    val game_id: String,
    val company_id: String,
    val slug: String,
    val digit: String,

)
