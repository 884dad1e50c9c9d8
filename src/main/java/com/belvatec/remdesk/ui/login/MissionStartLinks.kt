package com.belvatec.remdesk.ui.login

// Public Mission Start page URLs, kept in one place. Not localized — URLs.
object MissionStartLinks {
    // The page about connecting a device.
    const val CONNECT = "https://vendor.example/start/connect/"
    // The Mission Start overview.
    const val OVERVIEW = "https://vendor.example/start/"
}
