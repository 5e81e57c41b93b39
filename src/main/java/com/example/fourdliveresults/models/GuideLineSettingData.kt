package com.example.fourdliveresults.models

/**
 * Var, so the settings list can be replaced after parsing; the capitalised name is kept as it
 * stands.
 */
data class GuideLineSettingData(var Setting: ListResponse)
