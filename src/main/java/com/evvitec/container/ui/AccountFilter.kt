/*
 * Lists the account filter choices, each with a display label.
 */
package com.evvitec.container.ui

enum class AccountFilter(val label: String) { ALL("Semua"), ACTIVE("Aktif"), NEW("Baru") }
