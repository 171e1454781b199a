/*
 * Runs the plate detector, the plate OCR and the vehicle colour classifier on synthetic images
 * from Plates under Robolectric, and checks that ModelLoader maps an asset byte for byte. Each
 * model is opened with use, so it is closed even when an assertion fails.
 */
package com.gardevo.anpr.scanner

import android.content.Context
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InferenceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun detectorFindsTheDrawnPlateInSourceSpaceOnCpu() {
        PlateDetector(context).use { detector ->
            assertEquals("CPU(XNNPACK)", detector.activeProviderLabel)
            val frame = Plates.frame("AB1234", x = 480f, y = 600f, plateH = 60f)
            val best = detector.detect(frame, 0.35f).maxByOrNull { it.confidence }!!
            assertTrue(best.confidence >= 0.5f)
            // Detections come back in the model's normalized space. yoloNormToSource maps them
            // into the 1280x960 frame's 0..1 space, where the drawn plate spans 480..720 by
            // 600..660.
            val source = detector.yoloNormToSource(best.rect, frame.width, frame.height)
            assertTrue(source.iou(Rect(480f / 1280, 600f / 960, 720f / 1280, 660f / 960)) > 0.7f)
            // A plain grey frame must give no detection at the same 0.35 threshold.
            assertTrue(detector.detect(Plates.plain(1280, 960, Color.rgb(64, 64, 64)), 0.35f).isEmpty())
        }
    }

    @Test
    fun ocrReadsPlatesForcesLetterFirstAndSkipsPads() {
        PlateOcr(context).use { ocr ->
            fun read(text: String) = ocr.recognize(Plates.frame(text, w = 256, h = 64, x = 0f, y = 0f, plateH = 64f))?.text
            assertEquals("AB1234", read("AB1234"))
            // A leading digit must come back as some letter, with the rest of the text kept, so
            // "0B123" reads as a letter followed by "B123".
            val digitFirst = read("0B123")!!
            assertTrue(digitFirst[0] in 'A'..'Z')
            assertEquals("B123", digitFirst.drop(1))
            // A one-character plate and a blank 3x3 image must both give no text.
            assertNull(read("A"))
            assertNull(ocr.recognize(Plates.plain(3, 3, Color.WHITE)))
        }
    }

    @Test
    fun colourClassifierNamesTheMeanColour() {
        VehicleColorClassifier(context).use { classifier ->
            val result = classifier.classify(Plates.plain(200, 120, Color.rgb(220, 20, 20)))!!
            assertEquals("red", result.label)
            assertTrue(result.confidence in 0.5f..1f)
        }
    }

    @Test
    fun modelLoaderMapsTheAssetBytes() {
        val mapped = ModelLoader.loadMapped(context, "car_color.onnx")
        val bytes = ByteArray(mapped.remaining()).also { mapped.get(it) }
        // The mapped buffer must hold exactly the bytes of the asset.
        assertTrue(bytes.contentEquals(context.assets.open("car_color.onnx").use { it.readBytes() }))
    }
}
