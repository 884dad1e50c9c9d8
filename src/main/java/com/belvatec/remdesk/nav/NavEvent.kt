/*
 * Defines the navigation events that AppViewModel emits for the UI.
 */
package com.belvatec.remdesk.nav

sealed interface NavEvent {
    data class OpenResult(val ref: String) : NavEvent
}
