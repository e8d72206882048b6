/*
 * Captures the arguments of a metric-content call so it can be run again: invoke passes them, with
 * the composer and change flags, to restartMetricContent.
 */
package com.evvitec.container.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class AccountSwitcherScreenLambda22(
    val first: Int,
    val second: Int,
    val third: Int,
    val seed: Long,
    val modifier: Modifier,
    val fourth: Int,
    val fifth: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        return restartMetricContent(first, second, third, seed, modifier, fourth, fifth, composer, changed)
    }
}
