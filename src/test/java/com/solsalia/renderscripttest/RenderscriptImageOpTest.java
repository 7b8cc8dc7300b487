package com.solsalia.renderscripttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.renderscript.RenderScript;
import java.nio.ByteBuffer;
import java.util.function.IntBinaryOperator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderscriptImageOpTest {
	private static int canny(RenderscriptImageOp op, int width, int height, IntBinaryOperator luminance) {
		ByteBuffer frame = ByteBuffer.allocate(width * height);
		for (int i = 0; i < width * height; i++) {
			frame.put(i, (byte) luminance.applyAsInt(i % width, i / width));
		}
		return op.canny(frame, 20, 100);
	}

	/** On a rectangle of 200 over x0..x1, y0..y1: the count, the edge map and the edge lists agree,
	 * with every edge within 2 pixels of the rectangle's border. */
	private static int rectangleEdges(RenderscriptImageOp op, int width, int height, int x0, int y0, int x1, int y1) {
		int count = canny(op, width, height, (x, y) -> x >= x0 && x <= x1 && y >= y0 && y <= y1 ? 200 : 20);
		int marked = 0;
		for (int i = 0; i < width * height; i++) {
			marked += op.getEdgeMapBuffer().get(i) != 0 ? 1 : 0;
		}
		assertEquals(marked, count);
		for (int i = 0; i < count; i++) {
			int x = op.getEdgesX()[i], y = op.getEdgesY()[i];
			assertNotEquals(0, op.getEdgeMapBuffer().get(y * width + x));
			int outside = Math.max(Math.max(x0 - x, x - x1), Math.max(y0 - y, y - y1));
			assertTrue(x + "," + y, outside <= 2 && outside >= -2);
		}
		return count;
	}

	@Test
	public void cannyFindsTheBorderOfARectangle() {
		RenderscriptImageOp op = new RenderscriptImageOp(RenderScript.create(RuntimeEnvironment.getApplication()), 24, 16);
		assertTrue(rectangleEdges(op, 24, 16, 6, 4, 17, 11) > 0);
		// gx across the left border, gy across the top border; flat far from the rectangle
		assertTrue(op.getgxBuffer().get(8 * 24 + 6) > 0);
		assertTrue(op.getgyBuffer().get(4 * 24 + 10) > 0);
		assertEquals(0, op.getgxBuffer().get(8 * 24 + 2), 0);
		assertEquals(0, op.getgyBuffer().get(8 * 24 + 2), 0);

		assertEquals(0, canny(op, 24, 16, (x, y) -> 20));
		// Hysteresis: weak edges alone are none; the weak end (small x) of a strong edge joins it
		assertEquals(0, canny(op, 24, 16, (x, y) -> x > 11 && x < 20 && y > 3 && y < 12 ? 50 : 20));
		canny(op, 24, 16, (x, y) -> y < 8 ? 20 : 40 + 2 * x);
		assertNotEquals(0, op.getEdgeMapBuffer().get(7 * 24 + 3) + op.getEdgeMapBuffer().get(8 * 24 + 3));

		op.resize(32, 20);
		assertTrue(rectangleEdges(op, 32, 20, 3, 8, 25, 15) > 0);
	}
}
