package kr.co.ixbetor.android

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric as the app's host: like Android, it creates the manifest's content providers
 * (FirebaseInitProvider, FileProvider) before the Application's onCreate, and names its VM Dalvik,
 * so that Retrofit delivers its callbacks on the main thread as it does on a phone. Each test is a new
 * process: FileProvider's static path cache starts empty, not holding an earlier test's files folder.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        System.setProperty("java.vm.name", "Dalvik")
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        (Class.forName("androidx.core.content.FileProvider", true, sandbox.robolectricClassLoader)
            .getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
