/*
 * Wraps one HistoryCommissionDataResponse under a data property and adds no other fields.
 */
package com.example.fourdliveresults.models

data class HistoryCommissionResponse(val data: HistoryCommissionDataResponse)
