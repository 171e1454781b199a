package com.gardevo.anpr.scanner

import kotlin.collections.Grouping

/**
 * A trivial [Grouping] over plate strings whose key is the element itself.
 */
class LockInGrouping(private val source: Iterable<String>) : Grouping<String, String> {
  override fun sourceIterator(): Iterator<String> = source.iterator()

  /**
   * With the identity key, eachCount() counts each exact plate string. Matching is case-sensitive.
   */
  override fun keyOf(element: String): String = element
}
