/*
 * Reports a failed request as an IOException that carries the HTTP status code.
 */
package com.belvatec.remdesk.api

import java.io.IOException

class CentavraHttpException(val status: Int) :
    IOException("Centavra request failed: HTTP $status")
