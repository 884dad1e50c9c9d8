/*
 * Represents result loading as exclusive states: loading, not found, failed with an API error, or
 * loaded with data.
 */
package com.belvatec.remdesk.ui.result

import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.data.ResultData

/** Screen state for loading the result. */
sealed interface ResultLoad {
    object Loading : ResultLoad

    object NotFound : ResultLoad

    data class Failure(val error: ApiError) : ResultLoad

    data class Loaded(val data: ResultData) : ResultLoad
}
