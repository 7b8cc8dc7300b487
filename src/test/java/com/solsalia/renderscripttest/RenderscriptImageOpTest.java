package com.solsalia.renderscripttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.renderscript.RenderScript;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderscriptImageOpTest {
	/** A width x height frame of 20 with a rectangle of 200 over x0..x1, y0..y1. */
	private static ByteBuffer frame(int width, int height, int x0, int y0, int x1, int y1) {
		ByteBuffer frame = ByteBuffer.allocate(width * height);
		for (int i = 0; i < width * height; i++) {
			int x = i % width, y = i / width;
			frame.put(i, (byte) (x >= x0 && x <= x1 && y >= y0 && y <= y1 ? 200 : 20));
		}
		return frame;
	}

	/** Runs canny and checks that the count, the edge map and the edge lists agree, with every edge
	 * within 2 pixels of the rectangle's border. */
	private static int cannyEdges(RenderscriptImageOp op, int width, int height, int x0, int y0, int x1, int y1) {
		int count = op.canny(frame(width, height, x0, y0, x1, y1), 20, 100);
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
		assertTrue(cannyEdges(op, 24, 16, 6, 4, 17, 11) > 0);
		// gx across the left border, gy across the top border; flat far from the rectangle
		assertTrue(op.getgxBuffer().get(8 * 24 + 6) > 0);
		assertTrue(op.getgyBuffer().get(4 * 24 + 10) > 0);
		assertEquals(0, op.getgxBuffer().get(8 * 24 + 2), 0);
		assertEquals(0, op.getgyBuffer().get(8 * 24 + 2), 0);

		assertEquals(0, op.canny(frame(24, 16, 0, 0, -1, -1), 20, 100));

		op.resize(32, 20);
		assertTrue(cannyEdges(op, 32, 20, 3, 8, 25, 15) > 0);
	}
}
