/*
 * Fetches one task in viewModelScope and publishes each step through a state flow; the first fetch
 * starts on construction, and calling load again retries.
 */
package com.belvatec.remdesk.ui.task

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvatec.remdesk.AppGraph
import com.belvatec.remdesk.api.ApiError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Fetches the task identified by [root] from the API and exposes the result as [state].
 */
class TaskViewModel(
  private val graph: AppGraph,
  private val root: String,
) : ViewModel() {
  private val _state = MutableStateFlow<TaskLoad>(TaskLoad.Loading)
  val state: StateFlow<TaskLoad> = _state.asStateFlow()

  init {
    load()
  }

  fun load() {
    viewModelScope.launch {
      // Reset first so that a retry after Failure or NotFound shows progress again instead of the
      // stale result.
      _state.value = TaskLoad.Loading
      _state.value =
          try {
            TaskLoad.Loaded(graph.api.task(root))
          } catch (error: ApiError.NotFound) {
            // This clause must come before the ApiError clause: NotFound is an ApiError, so
            // otherwise a 404 would become a Failure.
            TaskLoad.NotFound
          } catch (error: ApiError) {
            TaskLoad.Failure(error)
          }
    }
  }
}
