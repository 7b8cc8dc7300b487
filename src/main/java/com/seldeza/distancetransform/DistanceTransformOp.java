package com.seldeza.distancetransform;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Runs a two-pass distance transform over a width x height grid of U32 values. Sizes are fixed at
 * construction, and the result buffer is reused and overwritten on every call.
 */
public class DistanceTransformOp {
	
	  private final static String TAG = "RS Distance Transform";
	 
	  private RenderScript _rs;

	  // Script containing distance transform kernels
	  private ScriptC_dist_transform _script;

	  private int[] _input;
	  private int[] _result;
	  private IntBuffer _distMapBuffer;

	  /* RS allocations */
	  private Allocation _allocK;

	  private int _width;
	  private int _height;

	  // Constructor
	  public DistanceTransformOp(RenderScript rs, int width, int height){
	    _rs = rs;
	    _width = width;
	    _height = height;
	    init();
	  }

	  IntBuffer getDistMapBuffer(){
	    return _distMapBuffer;
	  }
	  
	  // Init: create allocations and buffers;
	  private void init(){
		// Creates input allocation builder
	    Type.Builder AllocTypeBuilder = new Type.Builder(_rs, Element.U32(_rs));
	    AllocTypeBuilder.setX(_width);
	    AllocTypeBuilder.setY(_height);

	    _allocK = Allocation.createTyped(_rs, AllocTypeBuilder.create(), Allocation.USAGE_SCRIPT);

	    // Get an instance of the script created using reflection by Android Studio
	    _script = new ScriptC_dist_transform(_rs);

	    // Allocates memory for outputs
	    _result = new int[_width*_height];

	    // Allocates memory for inputs
	    _input = new int[_width*_height];

	    // Populate initialization script
	    _script.set_width(_width);
	    _script.set_height(_height);
	    // For a 640x480 grid this sets the bound to 1120, which is width plus height.
	    _script.set_max_value(_width+_height); // upper bound on the distances
	    
	    _script.set_inAlloc(_allocK);

	    // Holds width*height ints at 4 bytes each (Integer.SIZE is 32 bits), e.g. 640x480 gives
	    // 1,228,800 bytes. Native byte order matches the byte layout of the ints copied out of the
	    // allocation.
	    _distMapBuffer =  ByteBuffer.allocateDirect(_width*_height*Integer.SIZE/8).order(ByteOrder.nativeOrder()).asIntBuffer();
	  }

	  /* Main function -- transfers data to Renderscript layer and performs the distance transform */
	  public void distanceTransform(IntBuffer inputBuffer){

	    long t1 = System.nanoTime();

	    // Copy pixel intensities to K Allocation
	    inputBuffer.get(_input);
	    // inputBuffer must hold at least width*height ints from its position, or get() throws
	    // BufferUnderflowException. Rewinding returns the caller's buffer to position 0.
	    inputBuffer.rewind();
	    _allocK.copyFrom(_input);

	    // The order is fixed: initialize, then the first pass, then the second pass, all over
	    // _allocK, which the script also sees as inAlloc.
	    _script.forEach_initialize(_allocK); // Initialization
	    
	    _script.invoke_first_pass_(); // First pass
	    
	    _script.invoke_second_pass_(); // Second pass
	    
	    _allocK.copyTo(_result); // Get result from Allocation to primitive array
	    
	    _distMapBuffer.put(_result);
	    // Rewind so readers of getDistMapBuffer start at index 0.
	    _distMapBuffer.rewind();
	    
	    Log.d(TAG, "total call time = "+((System.nanoTime()-t1)*1e-06)+"ms");
	    
	  }
	}
