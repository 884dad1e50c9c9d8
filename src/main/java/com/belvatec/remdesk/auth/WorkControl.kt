/*
 * A single-method hook, usable as a lambda, for cancelling all background work.
 */
package com.belvatec.remdesk.auth

/** Cancels all background work. */
fun interface WorkControl {
    fun cancelAll()
}
