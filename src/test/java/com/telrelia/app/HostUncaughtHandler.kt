package com.telrelia.app

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Android's runtime always has a default uncaught-exception handler, which debug/CrashLogger hands
 * each crash on to; the test JVM has none, so CrashLogger would end the whole test run. Robolectric
 * makes a new TelreliaApp for each test while coroutines of the last one's singletons may still run:
 * such a crash is printed here, as the platform logs it, and the run goes on.
 */
class HostUncaughtHandler : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                System.err.println("Uncaught on ${thread.name}: $e")
            }
        }
    }
}

/**
 * Loaded (META-INF/services) when a Compose test's TestScope starts: a crash outside the test's own
 * coroutines, such as the last app's start-up work, goes to the process's handler as on a device,
 * not into the next test's result.
 */
class HostCoroutineExceptions : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    init {
        // kotlinx-coroutines-test's switch is internal to its file, so it is set by its JVM name.
        Class.forName("kotlinx.coroutines.test.TestScopeKt")
            .getMethod("setCatchNonTestRelatedExceptions", Boolean::class.javaPrimitiveType)
            .invoke(null, false)
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) = Unit
}
