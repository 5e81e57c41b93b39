package com.example.fourdliveresults

import android.app.Application

import com.example.fourdliveresults.models.InboxListResponse

class GlobalData : Application(){

    var passkey: String = "YOUR_API_PASSKEY"

    var device: String = "android"

    var appversion: String = "2.0"

    var base_url: String = "https://api.results.example/"

    var img_url: String = "https://app.results.example/img/view/general/fullsize"

    var contact_url: String = "https://tawk.to/chat/YOUR_TAWK_PROPERTY_ID/default"

    var current_currency: String = "MYR"

    /**
     * Timer For Refresh Home or Result Page
     */
    var timer_interval: Long = 10*60*1000

    /**
     * Timer For Refresh Draw Result at Background
     */
    var timer_backprocess: Long = 1*60*1000

    var listInboxDataResponse = emptyList<InboxListResponse>()
}
