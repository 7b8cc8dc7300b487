/*
 * Checks DistanceTransformOp under Robolectric on a 6 by 4 grid. For each cell, the test compares
 * the op's output with the city-block distance to the nearest feature, found by brute force over
 * every feature. The same op runs twice with different feature sets, so the second check also
 * shows that nothing from the first run leaks into the second.
 */
package com.seldeza.distancetransform;

import static org.junit.Assert.assertEquals;

import android.renderscript.RenderScript;
import java.nio.IntBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistanceTransformOpTest {
	private static final int W = 6, H = 4;

	/** Transforms a map with features at the given (x, y) and checks the city-block distances. */
	private static void check(DistanceTransformOp op, int[][] features) {
		// A fresh buffer is all zeros, so only the cells written below differ from the background.
		IntBuffer input = IntBuffer.allocate(W * H);
		for (int[] f : features) {
			// Each feature is {x, y}, stored row-major. The absolute put leaves the buffer
			// position unchanged.
			input.put(f[1] * W + f[0], 7);
		}
		op.distanceTransform(input);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// For example, cell (0,0) against (1,1), (4,3) and (5,0) gives 2, 7 and 5, so the
				// expected distance is 2.
				int expected = Integer.MAX_VALUE;
				for (int[] f : features) {
					expected = Math.min(expected, Math.abs(x - f[0]) + Math.abs(y - f[1]));
				}
				assertEquals("at " + x + "," + y, expected, op.getDistMapBuffer().get(y * W + x));
			}
		}
	}

	@Test
	public void distanceTransformGivesCityBlockDistances() {
		DistanceTransformOp op = new DistanceTransformOp(RenderScript.create(RuntimeEnvironment.getApplication()), W, H);
		check(op, new int[][] {{1, 1}, {4, 3}, {5, 0}});
		// With one feature at (0,3), the far corner (5,0) must read 5 + 3 = 8.
		check(op, new int[][] {{0, 3}});
	}
}
