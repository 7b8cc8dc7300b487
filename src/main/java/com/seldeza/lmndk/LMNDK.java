/*
 * Declares native entry points backed by the "hello-jni" library: a non-linear fitting setup and
 * iteration, linear-mode data loading and fitting, profile alignment, baseline fitting and
 * Gaussian fitting. All bulk data crosses the boundary in NIO buffers, and some calls also report
 * a boolean result.
 */
package com.seldeza.lmndk;

import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class LMNDK {
    
	static {
        // Runs once, when the class is first initialized. If the library cannot be found,
        // UnsatisfiedLinkError is raised at that point, before any native method can be reached.
        System.loadLibrary("hello-jni");
    }
	
	// Non-linear mode Levenberg-Marquardt calls --------------
	native public void initiateLM(int numParam, DoubleBuffer P, int numPoints, int numFits, int canJacBlock, double scale);
	native public void iterateLM(IntBuffer eflags, DoubleBuffer ci);
	
	// Linear mode data collection calls -----------------------
	native public void MFAinitiateLM(int numParam, int numPoints, FloatBuffer timebins, DoubleBuffer irf, int m, int n, int pos);
	native public void MFAsetValues(FloatBuffer values);
	native public void MFAsetVariances(FloatBuffer variances);
	native public void MFAsetProfiles(FloatBuffer profiles);
	
	// Linear mode fitting calls --------------------------------
	native public void MFAinterpolateProfile(DoubleBuffer shift, DoubleBuffer profile, DoubleBuffer temp);
	native public void MFAsetLinearModeFitData(DoubleBuffer baseline, DoubleBuffer bias);
	native public boolean MFAiterateLM(FloatBuffer data, DoubleBuffer params);

	// Profile fitting methods --------------------------------
	native public boolean alignprofile(DoubleBuffer f, DoubleBuffer g, DoubleBuffer finfo, int lpos);
	native public boolean fitBaseline(DoubleBuffer x, DoubleBuffer y, DoubleBuffer params, int bins, int spacing);
	
	// Gaussian fitting method
	native public boolean fitGaussian(DoubleBuffer dataBuffer, int numPoints, DoubleBuffer outputBuffer, int outputSize, boolean printFlag);

}
