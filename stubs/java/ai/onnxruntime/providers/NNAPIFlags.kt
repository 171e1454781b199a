// Stand-in for ONNX Runtime's NNAPI flags (see ../OrtEnvironment.kt); mapped by name to the JVM build's.
package ai.onnxruntime.providers

enum class NNAPIFlags { USE_FP16, USE_NCHW, CPU_DISABLED }
