package com.belvatec.remdesk.auth

/** The signed-in server and its access token. */
public data class Credentials(
    val server: String,
    val accessToken: String,
)
