/*
 * Stand-in for CameraX's resolution selection (androidx.camera.core.resolutionselector): the phone's
 * camera cannot run here. The stand-in analyses frames at the resolution strategy's bound size;
 * the aspect ratio strategy is only carried.
 */
package androidx.camera.core.resolutionselector

import android.util.Size

class AspectRatioStrategy private constructor() {
  companion object {
    @JvmField val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy()
  }
}

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
  companion object {
    const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
  }
}

class ResolutionSelector private constructor(
  val aspectRatioStrategy: AspectRatioStrategy?,
  val resolutionStrategy: ResolutionStrategy?,
) {
  class Builder {
    private var aspect: AspectRatioStrategy? = null
    private var resolution: ResolutionStrategy? = null
    fun setAspectRatioStrategy(strategy: AspectRatioStrategy): Builder = apply { aspect = strategy }
    fun setResolutionStrategy(strategy: ResolutionStrategy): Builder = apply { resolution = strategy }
    fun build(): ResolutionSelector = ResolutionSelector(aspect, resolution)
  }
}
