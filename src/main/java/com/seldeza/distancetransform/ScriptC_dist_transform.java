/*
 * Java binding for the "dist_transform" script: it loads the script's bitcode, pushes four globals
 * (an input allocation plus unsigned 32-bit width, height and maximum value) through setVar, and
 * launches two kernels and two invokable functions by fixed slot numbers. Each setter writes the
 * script global first and then caches the value in a Java field, so getters return what was last
 * set from Java, not anything the script changed afterwards. Globals a kernel or function uses
 * have to be set before it is launched.
 */
package com.seldeza.distancetransform;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_dist_transform extends ScriptC {
    public ScriptC_dist_transform(RenderScript rs) {
        // Both the 32-bit and the 64-bit bitcode are handed to the runtime so it can load the one
        // matching the device.
        super(rs, resourceName, dist_transformBitCode.getBitCode32(), dist_transformBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        // __U32 is the element every kernel launch below checks its allocation against.
        __U32 = Element.U32(rs);
    }

    private Element __ALLOCATION;
    private Element __U32;
    private FieldPacker allocationFieldPacker;
    private FieldPacker u32FieldPacker;
    /**
     * Slot numbers address kernels, functions and globals inside the script by position, and each
     * kind has its own numbering, which is why the initialize kernel and the second-pass function
     * can both use 1.
     */
    private final static int forEachIdxInitialize = 1;
    private final static int forEachIdxClear = 2;
    private final static int funcIdxFirstPass = 0;
    private final static int funcIdxSecondPass = 1;
    private final static int varIdxInAlloc = 0;
    private Allocation inAlloc;
    private final static int varIdxWidth = 1;
    /**
     * Width, height and maximum value are kept as long because an unsigned 32-bit value can exceed
     * the range of int.
     */
    private long width;
    private final static int varIdxHeight = 2;
    private long height;
    private final static int varIdxMaxValue = 3;
    private long maxValue;
    private final static String resourceName = "dist_transform";

    synchronized public void set_inAlloc(Allocation v) {
        setVar(varIdxInAlloc, v);
        inAlloc = v;
    }
    
    public Allocation get_inAlloc() {
        return inAlloc;
    }
    
    public Script.FieldID getFieldID_inAlloc() {
        return createFieldID(varIdxInAlloc, null);
    }
    
    /**
     * One packer is shared by all three unsigned setters: each call resets it and writes a single
     * 4-byte value, and the methods are synchronized so two setters cannot interleave on it.
     */
    synchronized public void set_width(long v) {
        
        if (u32FieldPacker!= null) {
            u32FieldPacker.reset();
        } else {
            u32FieldPacker = new FieldPacker(4);
        }
        
        u32FieldPacker.addU32(v);
        setVar(varIdxWidth, u32FieldPacker);
        width = v;
    }
    
    public long get_width() {
        return width;
    }
    
    public Script.FieldID getFieldID_width() {
        return createFieldID(varIdxWidth, null);
    }
    
    synchronized public void set_height(long v) {
        
        if (u32FieldPacker!= null) {
            u32FieldPacker.reset();
        } else {
            u32FieldPacker = new FieldPacker(4);
        }
        
        u32FieldPacker.addU32(v);
        setVar(varIdxHeight, u32FieldPacker);
        height = v;
    }
    
    public long get_height() {
        return height;
    }
    
    public Script.FieldID getFieldID_height() {
        return createFieldID(varIdxHeight, null);
    }
    
    synchronized public void set_max_value(long v) {
        
        if (u32FieldPacker!= null) {
            u32FieldPacker.reset();
        } else {
            u32FieldPacker = new FieldPacker(4);
        }
        
        u32FieldPacker.addU32(v);
        setVar(varIdxMaxValue, u32FieldPacker);
        maxValue = v;
    }
    
    public long get_max_value() {
        return maxValue;
    }
    
    public Script.FieldID getFieldID_max_value() {
        return createFieldID(varIdxMaxValue, null);
    }
    
    public Script.KernelID getKernelID_initialize () {
        return createKernelID(forEachIdxInitialize, 58, null, null);
    }
    
    public void forEach_initialize(Allocation ain) {
        forEach_initialize(ain, null);
    }
    
    /**
     * If the allocation does not hold unsigned 32-bit elements, RSRuntimeException is thrown
     * before launch. Otherwise it goes in the output position with no input bound, so the launch
     * covers that allocation's cells, limited by sc when given.
     */
    public void forEach_initialize(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        forEach(forEachIdxInitialize, (Allocation) null, ain, null, sc);
    }
    
    public Script.KernelID getKernelID_clear () {
        return createKernelID(forEachIdxClear, 58, null, null);
    }
    
    public void forEach_clear(Allocation ain) {
        forEach_clear(ain, null);
    }
    
    public void forEach_clear(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        forEach(forEachIdxClear, (Allocation) null, ain, null, sc);
    }
    
    /**
     * No arguments are passed, so the only inputs this binding can supply are the globals set
     * above.
     */
    public void invoke_first_pass_() {
        invoke(funcIdxFirstPass);
    }
    
    public void invoke_second_pass_() {
        invoke(funcIdxSecondPass);
    }
    
}
