/*
 * Carries the reference-code payload plus status, message, link, app version and device fields.
 */
package com.example.fourdliveresults.models

data class ReferenceCodeListResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data: ReferenceCodeData
)
