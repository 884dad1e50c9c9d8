/*
 * Serializable push section of the session reply; a missing fcm block decodes as the default.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class PushDto(val fcm: FcmDto = FcmDto())
