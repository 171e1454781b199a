// Stand-in for ONNX Runtime's OrtSession, NodeInfo and TensorInfo: calls go to the JVM build
// (see OrtEnvironment.kt).
package ai.onnxruntime

import ai.onnxruntime.providers.NNAPIFlags
import java.util.EnumSet

class OrtSession internal constructor(private val real: Any) : AutoCloseable {
    @Suppress("UNCHECKED_CAST")
    val inputNames: Set<String> get() = Ort.call(real, "getInputNames") as Set<String>
    val inputInfo: Map<String, NodeInfo> get() = info("getInputInfo")
    val outputInfo: Map<String, NodeInfo> get() = info("getOutputInfo")

    // mapValues keeps the model's order of the names.
    @Suppress("UNCHECKED_CAST")
    private fun info(getter: String) = (Ort.call(real, getter) as Map<String, Any>).mapValues { NodeInfo(it.value) }

    fun run(inputs: Map<String, OnnxTensor>): Result = Result(Ort.call(real, "run", inputs.mapValues { it.value.real })!!)

    override fun close() { Ort.call(real, "close") }

    class SessionOptions : AutoCloseable {
        internal val real: Any = Ort.new("OrtSession\$SessionOptions")

        fun setIntraOpNumThreads(threads: Int) { Ort.call(real, "setIntraOpNumThreads", threads) }

        fun setOptimizationLevel(level: OptLevel) {
            Ort.call(real, "setOptimizationLevel", Ort.enum("OrtSession\$SessionOptions\$OptLevel", level))
        }

        /** The JVM build has no NNAPI and throws its OrtException ("not supported in this build"). */
        fun addNnapi(flags: EnumSet<NNAPIFlags>) {
            @Suppress("UNCHECKED_CAST")
            val set = EnumSet::class.java.getMethod("noneOf", Class::class.java)
                .invoke(null, Ort.cls("providers.NNAPIFlags")) as MutableSet<Any>
            flags.forEach { set.add(Ort.enum("providers.NNAPIFlags", it)) }
            Ort.call(real, "addNnapi", set)
        }

        /** Taken without effect: the JVM build lacks XNNPACK, and its CPU provider computes the same outputs. */
        fun addXnnpack(options: Map<String, String>) {}

        override fun close() { Ort.call(real, "close") }

        enum class OptLevel { ALL_OPT }
    }

    class Result internal constructor(private val real: Any) : AutoCloseable {
        operator fun get(index: Int): OnnxValue = OnnxValue(Ort.call(real, "get", index)!!)

        override fun close() { Ort.call(real, "close") }
    }
}

class NodeInfo internal constructor(private val real: Any) {
    /** A [TensorInfo] for tensor nodes, else the real info object. */
    val info: Any get() = Ort.call(real, "getInfo")!!.let { if (Ort.cls("TensorInfo").isInstance(it)) TensorInfo(it) else it }
}

class TensorInfo internal constructor(private val real: Any) {
    val shape: LongArray get() = Ort.call(real, "getShape") as LongArray
}
