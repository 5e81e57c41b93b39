/*
 * Describes one game by its numeric id and its code, name, alias and digit strings.
 */
package com.example.fourdliveresults.models

data class Game(
    val id: Int,
    val code: String,
    val name: String,
    val alias: String,
    val digit: String
)
