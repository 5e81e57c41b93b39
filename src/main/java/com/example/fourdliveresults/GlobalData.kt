/*
 * Application subclass holding the app's default settings: API key, device tag and version sent
 * with requests, server and image addresses, a chat link, a currency code, two refresh intervals
 * and an in-memory inbox list.
 */
package com.example.fourdliveresults

import android.app.Application

import com.example.fourdliveresults.models.InboxListResponse

class GlobalData : Application(){

    @JvmField
    var passkey: String = "YOUR_API_PASSKEY"
    fun getPasskey(): String = passkey

    @JvmField
    var device: String = "android"
    fun getDevice(): String = device

    @JvmField
    var appversion: String = "2.0"
    fun getAppversion(): String = appversion

    /**
     * A "base_url" system property overrides the default address when it is set.
     */
    var base_url: String = System.getProperty("base_url") ?: "https://api.results.example/"

    var img_url: String = System.getProperty("img_url") ?: "https://app.results.example/img/view/general/fullsize"

    var contact_url: String = "https://tawk.to/chat/YOUR_TAWK_PROPERTY_ID/default"

    var current_currency: String = "MYR"

    /**
     * Timer For Refresh Home or Result Page
     */
    @JvmField
    var timer_interval: Long = 10*60*1000
    /**
     * 10*60*1000 gives 600000 ms, so the home and result pages refresh every 10 minutes.
     */
    fun getTimer_interval(): Long = timer_interval

    /**
     * Timer For Refresh Draw Result at Background
     */
    @JvmField
    var timer_backprocess: Long = 1*60*1000
    /**
     * 1*60*1000 gives 60000 ms, one minute between background draw result refreshes.
     */
    fun getTimer_backprocess(): Long = timer_backprocess

    /**
     * Starts empty and is held only in memory on this object.
     */
    var listInboxDataResponse = emptyList<InboxListResponse>()
}
