/*
 * Holds a well-formed notification ref and its nonce, as produced by NotificationRoute.parse.
 */
package com.belvatec.remdesk.nav

data class OpenResultRequest(val ref: String, val nonce: String)
