package host

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.LifecycleDispatcher
import androidx.lifecycle.ProcessLifecycleOwner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Starts the process lifecycle on this test's application, as androidx.startup does in an app,
 * and runs [block] with a resumed activity; then closes it and lets the process lifecycle run down
 * for the next test (the singleton survives between tests).
 */
fun <T> withProcessLifecycle(block: (ActivityController<Activity>) -> T): T {
    val app = RuntimeEnvironment.getApplication()
    // Both inits do what the startup initializer does in an app; without them the process
    // lifecycle never moves and no monitor starts.
    LifecycleDispatcher.init(app)
    // The init is internal, so it is reached by its JVM name.
    ProcessLifecycleOwner::class.java
        .getDeclaredMethod("init\$lifecycle_process_release", android.content.Context::class.java)
        .invoke(null, app)
    val controller = Robolectric.buildActivity(Activity::class.java).setup()
    try {
        return block(controller)
    } finally {
        controller.close()
        // One second of idle time lets the process lifecycle get past its pause delay before the
        // next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
