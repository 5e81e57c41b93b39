/*
 * Pairs an integer id and a name with a string value.
 */
package com.example.fourdliveresults.models

data class Setting(val id: Int, val name: String, val value: String)
