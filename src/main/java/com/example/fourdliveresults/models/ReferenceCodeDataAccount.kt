/*
 * Holds an account's numeric ids alongside its string mls_id value.
 */
package com.example.fourdliveresults.models

data class ReferenceCodeDataAccount(
    val id: Int,
    val user_id: Int,
    val mls_id: String
)
