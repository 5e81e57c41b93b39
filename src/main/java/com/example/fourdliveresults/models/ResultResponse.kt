/*
 * Wraps a ResultDataResponse under a single data field.
 */
package com.example.fourdliveresults.models

data class ResultResponse(val data: ResultDataResponse)
