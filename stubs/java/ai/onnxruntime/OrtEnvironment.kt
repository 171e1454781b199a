/*
 * Stand-in for ONNX Runtime's Android build (onnxruntime-android, with NNAPI and XNNPACK), which
 * is not served here and runs only on Android. These ai.onnxruntime classes carry just the members
 * the project calls and hand every call on, by reflection, to the real ONNX Runtime JVM build
 * (com.microsoft.onnxruntime:onnxruntime), so all inference is ORT's own. That jar shares these
 * class names, so it stays off the class path: it is loaded from the file named by the system
 * property `ort.jvm.jar` in one URLClassLoader of its own (platform loader as parent), kept in
 * the system properties so that every Robolectric sandbox of the JVM shares it (each loader
 * extracts its own copy of the native library). Java values (arrays, buffers, maps) pass across
 * unchanged, enums by name, and the real exceptions are rethrown as they are.
 */
package ai.onnxruntime

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader

/** The bridge to the real ONNX Runtime classes. */
internal object Ort {
    private const val LOADER_KEY = "ai.onnxruntime.stub.loader"

    private val loader: ClassLoader by lazy {
        val props = System.getProperties()
        synchronized(props) {
            props[LOADER_KEY] as ClassLoader? ?: URLClassLoader(
                arrayOf(File(System.getProperty("ort.jvm.jar") ?: error("system property ort.jvm.jar is not set")).toURI().toURL()),
                ClassLoader.getPlatformClassLoader(),
            ).also { props[LOADER_KEY] = it }
        }
    }

    fun cls(name: String): Class<*> = Class.forName("ai.onnxruntime.$name", true, loader)

    /** Calls the instance method [name] of [target] whose parameters take [args]. */
    fun call(target: Any, name: String, vararg args: Any?): Any? = invoke(target.javaClass, target, name, args)

    /** Calls the static method [name] of the real class [cls]. */
    fun static(cls: String, name: String, vararg args: Any?): Any? = invoke(cls(cls), null, name, args)

    /** The real enum constant of the same name. */
    fun enum(cls: String, constant: Enum<*>): Any = static(cls, "valueOf", constant.name)!!

    fun new(cls: String): Any = unwrap { cls(cls).getConstructor().newInstance() }

    private fun invoke(c: Class<*>, target: Any?, name: String, args: Array<out Any?>): Any? {
        val m = c.methods.first { m ->
            m.name == name && m.parameterCount == args.size &&
                m.parameterTypes.withIndex().all { (i, t) -> t.isPrimitive || args[i] == null || t.isInstance(args[i]) }
        }
        return unwrap { m.invoke(target, *args) }
    }

    private inline fun <T> unwrap(block: () -> T): T =
        try { block() } catch (e: InvocationTargetException) { throw e.targetException }
}

class OrtEnvironment private constructor(internal val real: Any) {
    fun createSession(model: ByteArray, options: OrtSession.SessionOptions): OrtSession =
        OrtSession(Ort.call(real, "createSession", model, options.real)!!)

    companion object {
        @JvmStatic
        fun getEnvironment(): OrtEnvironment = OrtEnvironment(Ort.static("OrtEnvironment", "getEnvironment")!!)
    }
}
