/*
 * Lists the four home screen tabs, each with a display label.
 */
package com.evvitec.container.ui

enum class HomeTab(val label: String) {
    ACCOUNTS("Akun"),
    MONITOR("Monitor"),
    GROUP_ROOM("Grup"),
    SETTINGS("Pengaturan")
}
