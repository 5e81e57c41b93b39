package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

/**
 * Var, so the settings list can be replaced after parsing; the capitalised JSON key is kept as it
 * stands.
 */
data class GuideLineSettingData(@SerializedName("Setting") var setting: ListResponse)
