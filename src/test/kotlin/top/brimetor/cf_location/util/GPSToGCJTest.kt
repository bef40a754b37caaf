/*
 * Checks GPSToGCJ on two points. A point inside China is shifted to exact GCJ-02 values within
 * 1e-9. A point outside is returned unchanged, with zero tolerance.
 */
package top.brimetor.cf_location.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GPSToGCJTest {

    @Test
    fun pointsInChinaMoveByTheOffsetAndOthersStay() {
        assertFalse(GPSToGCJ.outOfChina(39.915, 116.404))
        assertArrayEquals(doubleArrayOf(39.91640428150164, 116.41024449916938),
            GPSToGCJ.transformWGS84ToGCJ(39.915, 116.404), 1e-9)
        assertTrue(GPSToGCJ.outOfChina(48.8566, 2.3522))
        assertArrayEquals(doubleArrayOf(48.8566, 2.3522), GPSToGCJ.transformWGS84ToGCJ(48.8566, 2.3522), 0.0)
    }
}
