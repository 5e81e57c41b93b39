/*
 * Wraps ReportWlDataResponse one level down, under a single data property.
 */
package com.example.fourdliveresults.models

data class ReportWlResponse (
    val data: ReportWlDataResponse
)
