/*
 * Carries the same fields as ForgotDataResponse, plus a GuideLineSettingData payload in data.
 */
package com.example.fourdliveresults.models

data class GuideLineDataResponse (
    val msg: String,
    val status:Int,
    val link: String,
    val appversion:String,
    val device: String,
    val data : GuideLineSettingData
)
