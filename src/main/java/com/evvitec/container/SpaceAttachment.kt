/*
 * Holds the one file waiting to be uploaded with the next group-room turn.
 */
package com.evvitec.container

object SpaceAttachment {
    /** Name, MIME type and base64 data of the pending file. */
    @Volatile
    var tertunda: Triple<String, String, String>? = null

    /** Takes the pending file, so it is uploaded once. */
    @Synchronized
    fun ambil(): Triple<String, String, String>? = tertunda.also { tertunda = null }
}
