/*
 * Holds a user's profile details, with both phone numbers and their WhatsApp flags kept as
 * strings.
 */
package com.example.fourdliveresults.models

data class UserProfile(
    val id: Int,
    val user_id: Int,
    val address: String,
    val birthday: String,
    val no_hp: String,
    val no_hp_2: String,
    val no_hp_is_whatsapp: String,
    val no_hp_2_is_whatsapp: String,
)
