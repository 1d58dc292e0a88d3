/*
 * Runnable that removes a room from the module's rooms map and destroys it, so its id no longer
 * maps to a room.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class RoomCloseLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val id: Int,
) : Runnable {
    override fun run() {
        try {
            // The entry leaves the map before destroy runs.
            val room = module.rooms.remove(id)
            // For an id with no room, remove gives null, destroy is skipped, and the promise still
            // resolves.
            room?.destroy()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
