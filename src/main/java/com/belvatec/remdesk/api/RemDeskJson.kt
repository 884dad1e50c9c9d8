/*
 * The app's one Json configuration, handed to every class that encodes or decodes JSON.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.json.Json

/** Ignores unknown keys, since server and OAuth replies carry fields the app does not read. */
val remDeskJson: Json = Json { ignoreUnknownKeys = true }
