/*
 * Stand-in for AndroidX Core's ContextCompat (androidx.core.content), which ships as an AAR from a
 * registry not reached here: only getMainExecutor, which the camera controller calls.
 */
package androidx.core.content

import android.content.Context
import android.os.Handler
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

object ContextCompat {
  /** Runs each task on the main looper (posted, never inline). */
  @JvmStatic fun getMainExecutor(context: Context): Executor {
    val handler = Handler(context.mainLooper)
    return Executor { if (!handler.post(it)) throw RejectedExecutionException("main looper has quit") }
  }
}
