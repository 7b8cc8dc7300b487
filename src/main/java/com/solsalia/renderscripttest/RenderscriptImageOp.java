/*
 * Runs a Canny edge detector on one grayscale frame using RenderScript kernels chained through
 * device allocations, where each stage reads what the previous stage wrote. Bytes go into inAlloc,
 * a 5x1 and then a 1x5 Gaussian pass smooth them through tmpAlloc into gaussAlloc, the Sobel stage
 * writes gradAlloc and the x/y gradient allocations, non-maximal suppression writes nmsAlloc, and
 * hysteresis writes the edge map, edge coordinate arrays and an edge count. init sizes every
 * allocation, host array and direct buffer from the current width and height, so each frame passed
 * to canny must match them. Results stay in reused fields that the getters expose.
 */
package com.solsalia.renderscripttest;

import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class RenderscriptImageOp {
	
	private final static String TAG = "RenderscriptImageOp";
	
	private RenderScript _rs;
	  
	private ScriptC_gauss_1x5 script_1x5;
	private ScriptC_gauss_5x1 script_5x1;
	private ScriptC_canny_sobel script_canny_sobel;
	private ScriptC_canny_nms script_canny_nms;
	private ScriptC_canny_hysteresis scriptC_canny_hysteresis;

	private int _width;
	private int _height;

	private byte[] yuv;

	private Allocation inAlloc;
	private Allocation tmpAlloc;

	private Allocation gaussAlloc;
	private Allocation sobelXAlloc;
	private Allocation sobelYAlloc;
	private Allocation gradAlloc;

	private Allocation nmsAlloc;

	private Allocation exAlloc;
	private Allocation eyAlloc;
	private Allocation ecAlloc;

	private int[] ec;

	private Allocation edgeAlloc;
	private int[] ex;
	private int[] ey;
	private int[] edgeMap;
	
	private IntBuffer edgeMapBuffer;
	
	private float[] gradX;
	private FloatBuffer gxBuffer;
	private float[] gradY;
	private FloatBuffer gyBuffer;

	/**
	 * _roi covers the interior, and the four strip windows cover the one-pixel border that the
	 * interior launches skip.
	 */
	private Script.LaunchOptions _roi;
	private Script.LaunchOptions _topRow;
	private Script.LaunchOptions _bottomRow;
	private Script.LaunchOptions _leftCol;
	private Script.LaunchOptions _rightCol;
	
	public RenderscriptImageOp(RenderScript rs, int width, int height){
		_rs = rs;
		_width = width;
		_height = height;
		init();
	}
	
	/**
	 * Everything is reallocated, so arrays and buffers obtained from the getters before this call
	 * keep the old size and stop being updated.
	 */
	public void resize(int width, int height){
		this._width = width;
		this._height = height;
		init();
	}

	private void init(){
		// Creates byte allocation (U8) Type.Builder
		Type.Builder U8TypeBuilder = new Type.Builder(_rs, Element.U8(_rs));
		U8TypeBuilder.setX(_width);
		U8TypeBuilder.setY(_height);
		
		// Creates int allocation (I32) Type.Builder
		Type.Builder I32TypeBuilder = new Type.Builder(_rs, Element.I32(_rs));
		I32TypeBuilder.setX(_width);
		I32TypeBuilder.setY(_height);
		// Holds two unsigned 32-bit values per pixel; gradAlloc, the only allocation of this type,
		// is written by the Sobel stage and bound as the NMS script's gradAlloc global.
		Type.Builder U32_2TypeBuilder = new Type.Builder(_rs, Element.U32_2(_rs));
		U32_2TypeBuilder.setX(_width);
		U32_2TypeBuilder.setY(_height);
		
		// Creates float allocation (F32) Type.Builder
		Type.Builder F32TypeBuilder = new Type.Builder(_rs, Element.F32(_rs));
		F32TypeBuilder.setX(_width);
		F32TypeBuilder.setY(_height);
		
		// Creates int allocation (I32) Type.Builder
		Type.Builder I32ArrayBuilder_1 = new Type.Builder(_rs, Element.I32(_rs));
		// This 1x1 allocation holds the single edge count that is copied back into ec.
		I32ArrayBuilder_1.setX(1);
		I32ArrayBuilder_1.setY(1);
		
		// Creates int allocation (I32) Type.Builder
		Type.Builder I32ArrayBuilder = new Type.Builder(_rs, Element.I32(_rs));
		// Flattened allocation for indices of each edge pixel
		I32ArrayBuilder.setX(_width * _height);
		// Has one slot for every pixel, so the arrays fit even when every pixel is an edge; at
		// 640x480 that is 307200 ints per array.
		I32ArrayBuilder.setY(1);
		

		inAlloc = Allocation.createTyped(_rs, U8TypeBuilder.create(), Allocation.USAGE_SCRIPT);
		tmpAlloc = Allocation.createTyped(_rs, U8TypeBuilder.create(), Allocation.USAGE_SCRIPT);

		gaussAlloc = Allocation.createTyped(_rs, U8TypeBuilder.create(), Allocation.USAGE_SCRIPT);
		gradAlloc = Allocation.createTyped(_rs, U32_2TypeBuilder.create(), Allocation.USAGE_SCRIPT);
		nmsAlloc = Allocation.createTyped(_rs, I32TypeBuilder.create(), Allocation.USAGE_SCRIPT);
		
		sobelXAlloc = Allocation.createTyped(_rs, F32TypeBuilder.create(), Allocation.USAGE_SCRIPT);
		sobelYAlloc = Allocation.createTyped(_rs, F32TypeBuilder.create(), Allocation.USAGE_SCRIPT);

		exAlloc = Allocation.createTyped(_rs, I32ArrayBuilder.create(), Allocation.USAGE_SCRIPT);
		eyAlloc = Allocation.createTyped(_rs, I32ArrayBuilder.create(), Allocation.USAGE_SCRIPT);
		ecAlloc = Allocation.createTyped(_rs, I32ArrayBuilder_1.create(), Allocation.USAGE_SCRIPT);
		edgeAlloc = Allocation.createTyped(_rs, I32TypeBuilder.create(), Allocation.USAGE_SCRIPT);

		// Get an instance of the script created using reflection by Android Studio
		script_5x1 = new ScriptC_gauss_5x1(_rs);
		// Binding gIn here lets forEach_root take only the output allocation: the 5x1 pass reads
		// inAlloc, and the 1x5 pass reads tmpAlloc, which the 5x1 pass writes.
		script_5x1.set_gIn(inAlloc);

		script_1x5 = new ScriptC_gauss_1x5(_rs);
		script_1x5.set_gIn(tmpAlloc);

		// script_canny
		script_canny_sobel = new ScriptC_canny_sobel(_rs);
		// convolution reads gaussAlloc and writes gradAlloc
		script_canny_sobel.set_inAlloc(gaussAlloc);
		script_canny_sobel.set_outSobelX(sobelXAlloc);
		script_canny_sobel.set_outSobelY(sobelYAlloc);

		script_canny_nms = new ScriptC_canny_nms(_rs);
		script_canny_nms.set_gradAlloc(gradAlloc);
		
		// in hysteresis:
		// thresholding reads nmsAlloc and writes the edge allocations
		scriptC_canny_hysteresis = new ScriptC_canny_hysteresis(_rs);
		// Initial values
		scriptC_canny_hysteresis.set_inAlloc(nmsAlloc);
		scriptC_canny_hysteresis.set_exAlloc(exAlloc);
		scriptC_canny_hysteresis.set_eyAlloc(eyAlloc);
		scriptC_canny_hysteresis.set_ecAlloc(ecAlloc);
		scriptC_canny_hysteresis.set_edgeAlloc(edgeAlloc);


		// Initialize regions of interest
		_roi = new Script.LaunchOptions();
		// Interior region excluding the one-pixel border
		_roi.setX(1, _width-1);
		// End bounds are exclusive, so at width 640 the interior spans x = 1..638 and leaves out
		// columns 0 and 639.
		_roi.setY(1, _height-1);

		_topRow = new Script.LaunchOptions();
		_topRow.setX(0, _width);
		_topRow.setY(0, 1);

		_bottomRow = new Script.LaunchOptions();
		_bottomRow.setX(0, _width);
		// The row and column strips overlap at the four corners, so each corner pixel is covered
		// by two clear launches.
		_bottomRow.setY(_height-1, _height);

		_leftCol = new Script.LaunchOptions();
		_leftCol.setX(0, 1);
		_leftCol.setY(0, _height);

		_rightCol = new Script.LaunchOptions();
		_rightCol.setX(_width-1, _width);
		_rightCol.setY(0, _height);


		// Input luminance buffer
		yuv = new byte[_width*_height];
		
		// Edge map buffer
		edgeMap = new int[_width*_height];	
		
		// Gradient buffers
		gradX = new float[_width*_height];
		gradY = new float[_width*_height];

		ex = new int[_width*_height];
		ey = new int[_width*_height];
		
		ec = new int[1];
		
		// Direct buffers in native byte order, sized in bytes: 640x480 gives 307200 * 32 / 8 =
		// 1228800 bytes, viewed as 307200 ints.
		edgeMapBuffer = ByteBuffer.allocateDirect(_width*_height*Integer.SIZE/8).order(ByteOrder.nativeOrder()).asIntBuffer();
		gxBuffer = ByteBuffer.allocateDirect(_width*_height*Float.SIZE/8).order(ByteOrder.nativeOrder()).asFloatBuffer();
		gyBuffer = ByteBuffer.allocateDirect(_width*_height*Float.SIZE/8).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
	}
	
	IntBuffer getEdgeMapBuffer(){
		return edgeMapBuffer;
	}
	
	FloatBuffer getgxBuffer(){
		return gxBuffer;
	}
	
	FloatBuffer getgyBuffer(){
		return gyBuffer;
	}
	
	/**
	 * Returns the edge count read back from the hysteresis script. The image must have at least
	 * width*height bytes remaining, or get throws BufferUnderflowException, and it is rewound to 0
	 * afterwards so the caller can reuse it. Timestamps rotate through t_0, t_1 and t_2 so each
	 * log line reports the time since the previous mark.
	 */
	public int canny(ByteBuffer image, int lowThresh, int highThresh){

		long t_0 = SystemClock.uptimeMillis();
		long t_1;
		long t_2;
		
		image.get(yuv);
		image.rewind();

		// Load to inAlloc
		inAlloc.copyFrom(yuv);

		t_1  = SystemClock.uptimeMillis();
		Log.d(TAG, "yuvAlloc.copyFrom="+(t_1-t_0)+"ms");

		t_0 = SystemClock.uptimeMillis();
		
		// Run 5x1 gaussian convolution writing to the alloc tmpAlloc
		script_5x1.forEach_root(tmpAlloc);
		
		t_1 = SystemClock.uptimeMillis();
		Log.d(TAG, "script_5x1="+(t_1-t_0)+"ms");

		// Run 1x5 gaussian convolution writing to the alloc gaussAlloc
		script_1x5.forEach_root(gaussAlloc);
		
		t_0 = SystemClock.uptimeMillis();
		Log.d(TAG, "script_1x5="+(t_0-t_1)+"ms");
		
		// Sobel operation
		script_canny_sobel.set_thres_l(lowThresh);
		// The low threshold is set before the launch. The kernel runs only over _roi, so the
		// border strips are cleared separately; otherwise those cells would keep whatever the
		// allocation held before.
		script_canny_sobel.forEach_root(gradAlloc, _roi);
		// Zeroes out perimeter one pixel thick
		script_canny_sobel.forEach_clear(gradAlloc, _topRow);
		script_canny_sobel.forEach_clear(gradAlloc, _bottomRow);
		script_canny_sobel.forEach_clear(gradAlloc, _leftCol);
		script_canny_sobel.forEach_clear(gradAlloc, _rightCol);
		
		t_1 = SystemClock.uptimeMillis();
		Log.d(TAG, "script_canny_sobel="+(t_1-t_0)+"ms");
		
		// Copy gradient allocations to buffers
		sobelXAlloc.copyTo(gradX);
		sobelYAlloc.copyTo(gradY);
		
		// put writes from position 0, and the rewind brings the position back there; without it,
		// the next frame's put would start at the end and throw BufferOverflowException.
		gxBuffer.put(gradX);
		gxBuffer.rewind();
		gyBuffer.put(gradY);
		gyBuffer.rewind();
		
		t_0 = SystemClock.uptimeMillis();
		Log.d(TAG, "get/put gradients allocations="+(t_0-t_1)+"ms");

		// Non-Maximal Suppression
		// Reads gradAlloc and writes nmsAlloc
		script_canny_nms.forEach_root(nmsAlloc, _roi);
		script_canny_nms.forEach_clear(nmsAlloc, _topRow);
		script_canny_nms.forEach_clear(nmsAlloc, _bottomRow);
		script_canny_nms.forEach_clear(nmsAlloc, _leftCol);
		script_canny_nms.forEach_clear(nmsAlloc, _rightCol);
		
		t_2 = SystemClock.uptimeMillis();
		Log.d(TAG, "script_canny_nms="+(t_2-t_0)+"ms");
		
		// Thresholding and writing edge pixel indices into edge allocation
		scriptC_canny_hysteresis.set_edge_count(0); // reset edge count
		scriptC_canny_hysteresis.set_thres_h(highThresh);
		scriptC_canny_hysteresis.set_thres_l(lowThresh);
		scriptC_canny_hysteresis.invoke_hysteresis();
		// The copyTo calls below wait for these queued invocations, so they read this frame's
		// results.
		scriptC_canny_hysteresis.invoke_get_edge_count();
		// Copies edge values into buffers
		edgeAlloc.copyTo(edgeMap);
		exAlloc.copyTo(ex);
		eyAlloc.copyTo(ey);
		ecAlloc.copyTo(ec);
		t_1  = SystemClock.uptimeMillis();		
		Log.d(TAG, "hysteresis-RS="+(t_1-t_2)+"ms");

		edgeMapBuffer.put(edgeMap);
		edgeMapBuffer.rewind();
		
		// ec is a one-element array filled from the 1x1 ecAlloc.
		return ec[0];

	}

	/**
	 * Returns the internal array itself, which each canny call overwrites and resize replaces.
	 */
	public int[] getEdgesX(){
		return ex;
	}

	public int[] getEdgesY(){
		return ey;
	}
}
