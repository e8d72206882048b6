/*
 * Pairs a day's display label with its activity count.
 */
package com.evvitec.container.ui

data class DailyActivityPoint(val dayLabel: String, val count: Int)
