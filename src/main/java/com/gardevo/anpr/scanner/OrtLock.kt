package com.gardevo.anpr.scanner

/**
 * Process-wide lock object for ONNX Runtime work.
 */
object OrtLock
