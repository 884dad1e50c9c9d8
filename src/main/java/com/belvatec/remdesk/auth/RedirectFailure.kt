/*
 * Five fixed categories; RedirectResult.Failure pairs one with optional free-text detail.
 */
package com.belvatec.remdesk.auth

/** Why a [RedirectResult.Failure] happened. */
enum class RedirectFailure {
    WrongTarget,

    StateMismatch,

    MissingCode,

    AccessDenied,

    ServerError,
}
