/*
 * Plain JUnit tests for LMNDK, fed through direct, native-order buffers. They cover a nonlinear
 * Levenberg-Marquardt fit of an exponential decay with both jacobian settings, and a linear-mode
 * fit of per-pixel coefficients over two profiles. They also cover sub-sample profile alignment, a
 * baseline fit that ignores spikes, a Gaussian fit, and inputs that must be refused. The fits
 * follow a fixed call order: MFAinitiateLM, then the data setters, then the iterate call.
 */
package com.seldeza.lmndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.junit.Test;

public class LMNDKTest {
	/**
	 * JUnit 4 creates a new test instance for each test, so each test gets its own LMNDK.
	 */
	private final LMNDK lm = new LMNDK();

	private static ByteBuffer direct(int bytes) {
		// The float, double and int views taken from this buffer inherit its native byte order.
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	private static DoubleBuffer doubles(double... values) {
		// The bulk put leaves the position at the end, so the tests read results with absolute
		// get.
		return direct(values.length * 8).asDoubleBuffer().put(values);
	}

	private static FloatBuffer floats(int n) {
		return direct(n * 4).asFloatBuffer();
	}

	private static double gaussian(double t, double mu, double sigma) {
		// Unnormalised, so the peak value is 1 at mu.
		return Math.exp(-(t - mu) * (t - mu) / (2 * sigma * sigma));
	}

	@Test
	public void nonLinearModeRecoversADecayWithBothJacobians() {
		int n = 64;
		FloatBuffer times = floats(n), values = floats(n), variances = floats(n);
		// A unit impulse at index 0.
		DoubleBuffer irf = doubles(new double[n]).put(0, 1);
		for (int i = 0; i < n; i++) {
			times.put(i, i * 0.1f);
			// The data is 1000·exp(-t/1.5) with ±0.5 alternating noise, so the fit should recover
			// about 1000 and 1.5.
			values.put(i, (float) (1000 * Math.exp(-i * 0.1 / 1.5) + (i % 2 == 0 ? 0.5 : -0.5)));
			variances.put(i, 1);
		}
		// MFAinitiateLM is repeated on each pass so that the second jacobian setting starts from
		// the same state.
		for (int jacobian = 0; jacobian <= 1; jacobian++) {
			lm.MFAinitiateLM(2, n, times, irf, 1, 1, 0);
			lm.MFAsetValues(values);
			lm.MFAsetVariances(variances);
			// The starting guess (500, 0.8) is deliberately far from the answer (1000, 1.5).
			DoubleBuffer p = doubles(500, 0.8), ci = doubles(0, 0);
			IntBuffer eflags = direct(4).asIntBuffer();
			lm.initiateLM(2, p, n, 1, jacobian, 100);
			lm.iterateLM(eflags, ci);
			assertTrue(eflags.get(0) >= 1 && eflags.get(0) <= 4);
			assertEquals(1000, p.get(0), 2);
			assertEquals(1.5, p.get(1), 0.005);
			assertTrue(ci.get(0) > 0 && ci.get(1) > 0);
		}
	}

	@Test
	public void linearModeRecoversTheCoefficientsOfADelayedProfile() {
		int n = 50;
		double[] c = {3, 2, 1, 5};
		FloatBuffer times = floats(n), profiles = floats(2 * n), values = floats(2 * n), variances = floats(2 * n);
		DoubleBuffer delayed = doubles(new double[n]), baseline = doubles(new double[n]);
		for (int i = 0; i < n; i++) {
			times.put(i, i * 0.1f);
			delayed.put(i, gaussian(i * 0.1, 2, 0.4));
			baseline.put(i, 0.01 * i);
		}
		lm.MFAinitiateLM(2, n, times, doubles(new double[n]), 1, 2, 3);
		// The check below expects delayed to be overwritten in place with the profile shifted by
		// 0.7, moving its peak from t = 2 to 2.7.
		lm.MFAinterpolateProfile(doubles(0.7), delayed, doubles(new double[n]));
		for (int i = 0; i < n; i++) {
			assertEquals(gaussian(i * 0.1 - 0.7, 2, 0.4), delayed.get(i), 0.02);
			profiles.put(i, (float) gaussian(i * 0.1, 2, 0.4)).put(n + i, (float) delayed.get(i));
			for (int p = 0; p < 2; p++) {
				// Pixel p's sample is c[2p]·profile0 + c[2p+1]·profile1 + 0.01i + 4. For example,
				// at i = 20 (t = 2) for pixel 0: 3·1 + 2·0.216 + 0.2 + 4 ≈ 7.63.
				values.put(p * n + i, (float) (c[2 * p] * profiles.get(i) + c[2 * p + 1] * profiles.get(n + i) + 0.01 * i + 4));
				variances.put(p * n + i, 1);
			}
		}
		lm.MFAsetValues(values);
		lm.MFAsetVariances(variances);
		lm.MFAsetProfiles(profiles);
		lm.MFAsetLinearModeFitData(baseline, doubles(4));
		FloatBuffer fitted = floats(2 * n);
		DoubleBuffer params = doubles(new double[4]);
		// params must come back in the order of c, and fitted must reproduce each input sample.
		assertTrue(lm.MFAiterateLM(fitted, params));
		for (int k = 0; k < 4; k++) {
			assertEquals(c[k], params.get(k), 1e-3);
		}
		for (int i = 0; i < 2 * n; i++) {
			assertEquals(values.get(i), fitted.get(i), 1e-3);
		}
	}

	/** Fills a profile evenly, so that the mean product over an overlap does not favour short ones */
	private static double wave(double t) {
		return Math.sin(0.5 * t) + Math.sin(0.31 * t + 1) + 0.5 * Math.sin(0.83 * t + 2);
	}

	@Test
	public void alignprofileFindsAFractionalShift() {
		DoubleBuffer f = doubles(new double[64]), g = doubles(new double[64]), finfo = doubles(0, 0);
		for (int i = 0; i < 64; i++) {
			f.put(i, wave(i));
			// g is f delayed by 2.3 samples, so finfo[0] must be about 2.3 and finfo[1] above 0.9.
			g.put(i, wave(i - 2.3));
		}
		assertTrue(lm.alignprofile(f, g, finfo, 64));
		assertEquals(2.3, finfo.get(0), 0.1);
		assertTrue(finfo.get(1) > 0.9);
	}

	@Test
	public void fitBaselineFitsTheLowestPointOfEachRun() {
		DoubleBuffer x = doubles(new double[60]), y = doubles(new double[60]), line = doubles(0, 0);
		for (int i = 0; i < 60; i++) {
			x.put(i, i);
			// The spikes at i = 3, 20, 37 and 54 sit 20 above the line. Only a fit that ignores
			// them returns 5 and 0.3 to within 1e-6.
			y.put(i, 5 + 0.3 * i + (i % 17 == 3 ? 20 : 0));
		}
		assertTrue(lm.fitBaseline(x, y, line, 6, 10));
		assertEquals(5, line.get(0), 1e-6);
		assertEquals(0.3, line.get(1), 1e-6);
	}

	@Test
	public void fitGaussianRecoversPeakWidthAndOffset() {
		DoubleBuffer data = doubles(new double[30]), out = doubles(new double[4]);
		for (int i = 0; i < 30; i++) {
			// Amplitude 10, centre 12.4, width 2.5 and offset 3, compared below in that order.
			data.put(i, 10 * gaussian(i, 12.4, 2.5) + 3);
		}
		assertTrue(lm.fitGaussian(data, 30, out, 4, false));
		double[] expected = {10, 12.4, 2.5, 3};
		for (int k = 0; k < 4; k++) {
			// abs accepts either sign in an output.
			assertEquals(expected[k], Math.abs(out.get(k)), 1e-4);
		}
	}

	@Test
	public void refusesWhatTheContractRules() {
		// Each case must return false: a baseline from the peak data with arguments 1 and 5,
		// aligning a flat profile, a length of 2, and 3 samples for 4 outputs.
		DoubleBuffer flat = doubles(1, 1, 1, 1, 1), peak = doubles(0, 1, 3, 1, 0);
		assertFalse(lm.fitBaseline(peak, peak, doubles(0, 0), 1, 5));
		assertFalse(lm.alignprofile(flat, peak, doubles(0, 0), 5));
		assertFalse(lm.alignprofile(peak, peak, doubles(0, 0), 2));
		assertFalse(lm.fitGaussian(peak, 3, doubles(new double[4]), 4, false));
	}
}
