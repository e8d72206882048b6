/*
 * Captures the arguments of a metric-content call so it can be run again: invoke passes them, with
 * the composer and change flags, to restartMetricContent.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class MetricContentRestart(
    val filledDots: Int,
    val totalDots: Int,
    val dotsPerRow: Int,
    val storageBytes: Long,
    val modifier: Modifier,
    val changed: Int,
    val default: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        return restartMetricContent(filledDots, totalDots, dotsPerRow, storageBytes, modifier, changed, default, composer, force)
    }
}
