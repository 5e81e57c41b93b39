/*
 * Describes one group by its numeric id, its slug and its name.
 */
package com.example.fourdliveresults.models

data class Group(
    val id: Int,
    val slug: String,
    val name: String
)
