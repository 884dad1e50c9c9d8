package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

/**
 * EffectiveCentavraSettings — valores efetivos das configurações do Centavra
 * (orquestrador primário, tier e limite por tarefa).
 */
@Serializable
data class EffectiveCentavraSettings(
    val primary_orchestrator: EffectiveChoice,
    val tier: EffectiveChoice,
    val per_task_limit: EffectiveChoice,
)
