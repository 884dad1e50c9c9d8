package com.belvatec.remdesk.api

/** Thrown when the catalog is unavailable; carries the HTTP status. */
class CatalogUnavailableException(val status: Int) : Exception("Centavra catalog unavailable: HTTP $status")
