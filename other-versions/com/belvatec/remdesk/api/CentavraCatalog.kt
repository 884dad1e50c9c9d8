/*
 * Holds a serializable catalog of versions, orchestrator, tiers, per-task limits and provider
 * caps, all of which must be present when decoding.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

/**
 * Execution modes and workers default to empty lists when absent.
 */
@Serializable
data class CentavraCatalog(
    val schema_version: Int,
    val catalog_version: String,
    val updated_at: String,
    val primary_orchestrator: CatalogSection,
    val tiers: TierCatalogSection,
    val per_task_limit: LimitCatalogSection,
    val provider_caps: ProviderCaps,
    val execution_modes: List<ExecutionMode> = emptyList(),
    val workers: List<CatalogWorker> = emptyList(),
)
