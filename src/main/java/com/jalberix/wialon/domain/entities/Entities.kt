/*
 * Value types for an analytics event and for a user message shown in alerts.
 */
package com.jalberix.wialon.domain.entities

data class AnalyticsEvent(val category: String, val action: String, val label: String)

data class UserMessage(val id: Int, val title: String, val text: String)
