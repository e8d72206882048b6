/*
 * Starts the app and plays the steps given in -Dsteps ("tap:Text;type:Label=value;switch:Label;back;wait:ms"),
 * printing the screen's texts after each: `mvn -q test -Dtest=StartApp -Dsteps="tap:Akun"`.
 */
package com.evvitec.container

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val ui = UiDriver()
        println("screen: " + ui.screen())
        System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val (verb, arg) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "tap" -> ui.tap(arg)
                "type" -> arg.split('=', limit = 2).let { ui.type(it[0], it.getOrElse(1) { "" }) }
                "switch" -> ui.toggle(arg)
                "back" -> ui.back()
                "wait" -> ui.settle(arg.toLong())
            }
            println("after $step: " + ui.screen())
        }
    }
}
