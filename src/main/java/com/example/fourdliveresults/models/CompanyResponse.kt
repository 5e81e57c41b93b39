/*
 * Wraps a single CompanyDataResponse under one data property and adds no fields of its own.
 */
package com.example.fourdliveresults.models

data class CompanyResponse(
    val data: CompanyDataResponse,
)
