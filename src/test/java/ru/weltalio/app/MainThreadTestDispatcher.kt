@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package ru.weltalio.app

import android.os.Looper
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * The dispatcher the tests' compositions run on. Compose's test rule would run effects on an
 * unconfined dispatcher, so a coroutine coming back from `withContext(Dispatchers.IO)` would go on
 * on the network thread; on a device it goes on on the main thread. Here work on the main thread
 * runs at once, and a resumption from another thread waits on the test scheduler and runs on the
 * main thread at the next frame.
 */
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val onMain = UnconfinedTestDispatcher(scheduler, "main")
    private val queued = StandardTestDispatcher(scheduler, "queued")

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) =
        (if (isDispatchNeeded(context)) queued else onMain).dispatch(context, block)
}
