/*
 * Java binding for the "canny_nms" script: it binds one allocation global and launches two
 * kernels, root and clear, over a caller-supplied signed 32-bit allocation, optionally limited by
 * launch options. RenderscriptImageOp binds gradAlloc once, then runs root over the interior and
 * clear over each border strip.
 */
package com.solsalia.renderscripttest;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_canny_nms extends ScriptC {
    private static final String resourceName = "canny_nms";
    /**
     * Kernel slots are positions inside the script and must match its kernel order, or a launch
     * reaches the wrong kernel.
     */
    private static final int forEachIdxRoot = 0;
    private static final int forEachIdxClear = 1;
    private static final int varIdxGradAlloc = 0;
    private Allocation gradAlloc;
 
    public ScriptC_canny_nms(RenderScript rs) {
        super(rs, resourceName, canny_nmsBitCode.getBitCode32(), canny_nmsBitCode.getBitCode64());
        allocationElement = Element.ALLOCATION(rs);
        i32Element = Element.I32(rs);
    }
    
    private Element allocationElement;
    private Element i32Element;
    private FieldPacker allocationFieldPacker;
    
    /**
     * setVar binds the allocation in the script first; the Java field only caches it for
     * get_gradAlloc.
     */
    public synchronized void set_gradAlloc(Allocation v) {
        setVar(varIdxGradAlloc, v);
        gradAlloc = v;
    }
    
    public Allocation get_gradAlloc() {
        return gradAlloc;
    }

    
    public Script.FieldID getFieldID_gradAlloc() {
        return createFieldID(varIdxGradAlloc, null);
    }
    
    public KernelID getKernelID_root () {
        return createKernelID(forEachIdxRoot, 58, null, null);
    }
    
    public void forEach_root(Allocation ain) {
        forEach_root(ain, null);
    }
    
    /**
     * Throws RSRuntimeException unless the allocation holds I32 elements, which nmsAlloc does. The
     * allocation goes in the output position with no input bound, and sc limits the cells covered,
     * with null meaning all of them.
     */
    public void forEach_root(Allocation ain, LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(i32Element)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(forEachIdxRoot, (Allocation) null, ain, null, sc);
    }
    
    public KernelID getKernelID_clear () {
        return createKernelID(forEachIdxClear, 58, null, null);
    }
    
    public void forEach_clear(Allocation ain) {
        forEach_clear(ain, null);
    }
    
    /**
     * Uses the same element check and launch shape as forEach_root, aimed at the clear slot.
     */
    public void forEach_clear(Allocation ain, LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(i32Element)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(forEachIdxClear, (Allocation) null, ain, null, sc);
    }
    
}
