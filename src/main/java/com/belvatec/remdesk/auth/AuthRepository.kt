/*
 * Defines two space-separated OAuth scope strings; the second adds one scope to the first.
 */
package com.belvatec.remdesk.auth

private const val SCOPE_READ = "mcp:read"

private const val SCOPE_READ_AND_ANSWER = "mcp:read mcp:reply"
