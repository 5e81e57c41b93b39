/*
 * Wraps one HistoryDataResponse under a data property, shaped like the commission wrapper classes.
 */
package com.example.fourdliveresults.models

data class HistoryResponse(val data: HistoryDataResponse)
