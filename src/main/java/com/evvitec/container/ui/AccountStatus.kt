/*
 * Lists the two account statuses, each with a display label.
 */
package com.evvitec.container.ui

enum class AccountStatus(val label: String) { ACTIVE("Aktif"), NEW("Baru") }
