// Stand-in for ONNX Runtime's OnnxValue, OnnxTensor and OnnxJavaType: calls go to the JVM build
// (see OrtEnvironment.kt).
package ai.onnxruntime

import java.nio.ByteBuffer
import java.nio.FloatBuffer

open class OnnxValue internal constructor(internal val real: Any) {
    /** The value as Java arrays, e.g. float[1][5][N] for a [1,5,N] float tensor. */
    val value: Any? get() = Ort.call(real, "getValue")
}

class OnnxTensor private constructor(real: Any) : OnnxValue(real), AutoCloseable {
    override fun close() { Ort.call(real, "close") }

    companion object {
        @JvmStatic
        fun createTensor(env: OrtEnvironment, data: FloatBuffer, shape: LongArray): OnnxTensor =
            OnnxTensor(Ort.static("OnnxTensor", "createTensor", env.real, data, shape)!!)

        @JvmStatic
        fun createTensor(env: OrtEnvironment, data: ByteBuffer, shape: LongArray, type: OnnxJavaType): OnnxTensor =
            OnnxTensor(Ort.static("OnnxTensor", "createTensor", env.real, data, shape, Ort.enum("OnnxJavaType", type))!!)
    }
}

enum class OnnxJavaType { UINT8 }
