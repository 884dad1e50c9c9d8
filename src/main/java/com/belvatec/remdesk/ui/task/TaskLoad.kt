/*
 * The states of one task fetch; a `when` over them must cover every case, so any new state reaches
 * each consumer.
 */
package com.belvatec.remdesk.ui.task

import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.api.TaskResponse

/**
 * One-shot read of a task detail page.
 *
 * 404 is split out of the generic API failure: a task that no longer exists gets its own [NotFound] state
 * instead of the generic [Failure].
 */
sealed interface TaskLoad {
  /**
   * Both the starting state and the state set again at the start of every reload.
   */
  object Loading : TaskLoad

  data class Loaded(val task: TaskResponse) : TaskLoad

  object NotFound : TaskLoad

  data class Failure(val error: ApiError) : TaskLoad
}
