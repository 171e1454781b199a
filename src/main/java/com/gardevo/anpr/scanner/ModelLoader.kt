package com.gardevo.anpr.scanner

import android.content.Context
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Memory-maps a model file from `assets/`, so the weights are not copied onto the heap. The
 * asset must be stored uncompressed in the APK. Errors propagate to the caller.
 */
object ModelLoader {
  @Throws(IOException::class)
  fun loadMapped(context: Context, assetName: String): MappedByteBuffer {
    // openFd fails for assets stored compressed in the APK.
    val afd = context.assets.openFd(assetName)
    // The mapping stays valid after the stream is closed. The asset's offset and length locate it
    // inside the APK file.
    return FileInputStream(afd.fileDescriptor).use { stream ->
      stream.channel.map(
        FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength)
    }
  }
}
