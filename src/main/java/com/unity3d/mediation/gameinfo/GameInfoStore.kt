package com.unity3d.mediation.gameinfo

import android.content.Context
import com.unity3d.mediation.ListenerRegistry
import java.util.concurrent.atomic.AtomicReference

/**
 * What the SDK knows of the game; the game id is null until the app sets it.
 */
class GameInfoStore(context: Context, listeners: ListenerRegistry) {
    /**
     * Atomic, so an id set on one thread is seen on others.
     */
    val gameId = AtomicReference<String?>()
}
