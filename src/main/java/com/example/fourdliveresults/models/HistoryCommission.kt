/*
 * Holds one dated commission entry; Gson reads its detail list from the capitalised "Detail" key,
 * kept as it stands.
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class HistoryCommission (
    val date: String,
    val title: String,
    val grandtotal: String,
    @SerializedName("Detail") val detail: List<HistoryCommissionListDetail>
)
