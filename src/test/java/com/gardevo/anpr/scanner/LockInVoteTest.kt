/*
 * Calls HunterScannerView's private updateLockIn by reflection, one read at a time per track id.
 * It checks the returned text, the lock and replace flags, and the track's postLockBudget in
 * ocrState. The expectations: reads are grouped after uppercasing and dropping punctuation, and
 * groups under four characters never lock. After a lock, a different or restyled read takes over
 * the display only with enough of a confidence margin.
 */
package com.gardevo.anpr.scanner

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.gardevo.anpr.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The vote and lock-in rules of HunterScannerView.updateLockIn, called by reflection. */
@RunWith(RobolectricTestRunner::class)
class LockInVoteTest {
  /**
   * The view is built on a bare React context without the host, and release() in the After hook
   * frees it.
   */
  private val view = HunterScannerView(
    ThemedReactContext(
      ReactApplicationContext(RuntimeEnvironment.getApplication()),
      Robolectric.buildActivity(MainActivity::class.java).setup().get(),
      "main",
      1,
    ),
  )
  /**
   * getDeclaredMethod needs the exact parameter types, so Int and Float are given as primitives.
   */
  private val updateLockIn = HunterScannerView::class.java.getDeclaredMethod(
    "updateLockIn", Int::class.javaPrimitiveType, String::class.java, Float::class.javaPrimitiveType,
  ).apply { isAccessible = true }

  @After
  fun release() = view.release()

  private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

  /** One read of [text]: "displayed" plus "L" when it just locked, "R" when it replaced after lock. */
  private fun read(track: Int, text: String, conf: Float = 0.5f): String {
    val r = updateLockIn.invoke(view, track, text, conf)!!
    return r.field("displayed") as String + (if (r.field("justLocked") as Boolean) " L" else "") +
      (if (r.field("replacedAfterLock") as Boolean) " R" else "")
  }

  private fun budget(track: Int) = (view.field("ocrState") as Map<*, *>)[track]!!.field("postLockBudget")

  @Test
  fun twoEqualReadsLockAtOnceAndOneDoesNot() {
    // A single read only displays, and the second equal read locks.
    assertEquals("AB123", read(1, "AB123"))
    assertEquals("AB123 L", read(1, "AB123"))
  }

  @Test
  fun topCountOfTwoLocksWithFiveReadsButNotWithSix() {
    // On track 1, four distinct reads and then a repeat give 2 of 5, which locks. On track 2, five
    // distinct reads and then the repeat give 2 of 6, which does not.
    for (r in listOf("AAAA1", "BBBB2", "CCCC3", "DDDD4")) assertFalse(read(1, r).endsWith(" L"))
    assertEquals("AAAA1 L", read(1, "AAAA1"))
    for (r in listOf("AAAA1", "BBBB2", "CCCC3", "DDDD4", "EEEE5")) read(2, r)
    assertEquals("AAAA1", read(2, "AAAA1"))
  }

  @Test
  fun bucketsShorterThanFourCharsNeverLock() {
    // "AB1" has three characters, so even two equal reads do not lock it.
    read(1, "AB1")
    assertEquals("AB1", read(1, "AB1"))
  }

  @Test
  fun readingsVoteTogetherAfterUppercaseAndPunctuationRemoval() {
    // "ab-12" and "AB 12" both count as AB12, so the second read locks, and the display shows the
    // grouped form.
    read(1, "ab-12")
    assertEquals("AB12 L", read(1, "AB 12"))
  }

  @Test
  fun differentPlateAfterLockReplacesOnlyWithMarginAndLengthAndResetsBudget() {
    // Locks AB123 at 0.5. XY789 at 0.59 falls short of the margin and XYZ at 0.9 is too short, so
    // AB123 stays while the budget drops one per read, from 10 to 8. XY789 at 0.65 replaces and
    // resets the budget to 10. AB123 at 0.7 does not switch back and only costs one from the
    // budget.
    read(1, "AB123")
    read(1, "AB123", 0.5f)
    assertEquals("AB123", read(1, "XY789", 0.59f))
    assertEquals("AB123", read(1, "XYZ", 0.9f))
    assertEquals(8, budget(1))
    assertEquals("XY789 R", read(1, "XY789", 0.65f))
    assertEquals(10, budget(1))
    assertEquals("XY789", read(1, "AB123", 0.7f))
    assertEquals(9, budget(1))
  }

  @Test
  fun samePlateAfterLockUpgradesAndSignalsOnlyWithMargin() {
    // After the lock, the budget is 10. "ab123" at 0.55 changes the displayed text without the
    // replace flag, and 0.52 changes nothing. "AB-123" at 0.66 changes it and sets the flag. Three
    // reads bring the budget down to 7.
    read(1, "AB123")
    read(1, "AB123", 0.5f)
    assertEquals(10, budget(1))
    assertEquals("ab123", read(1, "ab123", 0.55f))
    assertEquals("ab123", read(1, "AB123", 0.52f))
    assertEquals("AB-123 R", read(1, "AB-123", 0.66f))
    assertEquals(7, budget(1))
  }
}
