package com.belvatec.remdesk.auth

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerUrl {
    private val LOCAL_HOSTS = setOf("10.0.2.2", "127.0.0.1")

    fun normalize(
        input: String,
        allowLocalCleartext: Boolean = false,
    ): String? {
        val text = input.trim()
        if (text.isEmpty()) return null
        // Inputs without a scheme are treated as https.
        val parsed = ("https://$text".takeIf { "://" !in text } ?: text).toHttpUrlOrNull() ?: return null
        // Plain http passes only when the caller opts in and the host is the emulator or loopback
        // address.
        val allowed = parsed.scheme == "https" ||
            (allowLocalCleartext && parsed.scheme == "http" && parsed.host in LOCAL_HOSTS)
        if (!allowed || parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) return null
        // Keeps the port only when it is not the scheme's default: https on 8443 gives ":8443",
        // and on 443 gives nothing.
        val port =
            parsed.port.takeIf { it != HttpUrl.defaultPort(parsed.scheme) }?.let { ":$it" }.orEmpty()
        // HttpUrl reports IPv6 hosts without brackets, so they are added back.
        val host = if (":" in parsed.host) "[${parsed.host}]" else parsed.host
        return "${parsed.scheme}://$host$port"
    }
}
