/*
 * Binds Java to the canny_sobel script, which has two kernels and four globals. The input image,
 * the two gradient outputs and a threshold are set as globals before a kernel runs. Both forEach
 * methods go through launch, which checks that the given allocation holds U32_2 elements. It then
 * runs the kernel with that allocation as its output and no input allocation.
 */
package com.solsalia.renderscripttest;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Binding for the "canny_sobel" script. Both kernels write a U32_2 allocation; the input and the
 * two gradient allocations are script globals.
 */
public class ScriptC_canny_sobel extends ScriptC {
    private static final String resourceName = "canny_sobel";
    /**
     * Kernel slots: root is 0 and clear is 1. Both must match the script's export order.
     */
    private static final int forEachIdxRoot = 0;
    private static final int forEachIdxClear = 1;
    private static final int varIdxInAlloc = 0;
    private static final int varIdxOutSobelX = 1;
    private static final int varIdxOutSobelY = 2;
    private static final int varIdxThresL = 3;

    public ScriptC_canny_sobel(RenderScript rs) {
        super(rs, resourceName, canny_sobelBitCode.getBitCode32(), canny_sobelBitCode.getBitCode64());
        // Built once per instance so every launch can compare against it without creating a new
        // Element.
        u32_2Element = Element.U32_2(rs);
    }

    private Element u32_2Element;

    public synchronized void set_inAlloc(Allocation v) {
        setVar(varIdxInAlloc, v);
    }

    public synchronized void set_outSobelX(Allocation v) {
        setVar(varIdxOutSobelX, v);
    }

    public synchronized void set_outSobelY(Allocation v) {
        setVar(varIdxOutSobelY, v);
    }

    public synchronized void set_thres_l(int v) {
        setVar(varIdxThresL, v);
    }

    /**
     * A null sc runs the kernel over the whole allocation. Non-null options restrict the launch
     * range.
     */
    public void forEach_root(Allocation ain, LaunchOptions sc) {
        launch(forEachIdxRoot, ain, sc);
    }

    public void forEach_clear(Allocation ain, LaunchOptions sc) {
        launch(forEachIdxClear, ain, sc);
    }

    /**
     * Shared by both kernels, so the type check and the argument layout cannot drift apart.
     */
    private void launch(int slot, Allocation ain, LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(u32_2Element)) {
            throw new RSRuntimeException("Type mismatch with U32_2!");
        }
        // ain goes in the output position, with null as the input. The kernel writes ain and reads
        // its sources from the globals.
        forEach(slot, (Allocation) null, ain, null, sc);
    }
}
