/*
 * Wraps GuideLineDataResponse as the single data field of a reply.
 */
package com.example.fourdliveresults.models

data class GuideLineResponse(val data: GuideLineDataResponse)
