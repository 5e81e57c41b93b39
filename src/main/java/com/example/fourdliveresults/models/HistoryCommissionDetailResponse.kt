/*
 * Wraps one HistoryCommissionDetailDataResponse under a data property and adds no other fields.
 */
package com.example.fourdliveresults.models

data class HistoryCommissionDetailResponse(val data: HistoryCommissionDetailDataResponse)
