/*
 * Wraps a SignInError as an exception, using the error's name as its message.
 */
package com.belvatec.remdesk.auth

internal class SignInException(
    val error: SignInError,
) : Exception(error.name)
