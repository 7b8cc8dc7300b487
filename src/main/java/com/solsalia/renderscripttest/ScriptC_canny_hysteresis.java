/*
 * Binds Java to a compiled RenderScript script called canny_hysteresis, which has no kernels. The
 * constructor hands both bitcode variants to ScriptC. Each setter writes one script global by its
 * slot number, and the two invoke methods run the script's functions by index without arguments.
 * Results come back only through the allocations the script writes. Setters are synchronized on
 * the instance, but the invoke methods are not.
 */
package com.solsalia.renderscripttest;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Binding for the "canny_hysteresis" script: globals and two invokable functions, no kernels.
 */
public class ScriptC_canny_hysteresis extends ScriptC {
    private static final String resourceName = "canny_hysteresis";
    /**
     * Function indices follow the script's export order, so hysteresis is 0 and get_edge_count is
     * 1.
     */
    private static final int funcIdxHysteresis = 0;
    private static final int funcIdxGetEdgeCount = 1;
    /**
     * Global slots 0 to 7 must match the order in which the script declares its globals. A shifted
     * index silently writes a different global.
     */
    private static final int varIdxInAlloc = 0;
    private static final int varIdxExAlloc = 1;
    private static final int varIdxEyAlloc = 2;
    private static final int varIdxEcAlloc = 3;
    private static final int varIdxEdgeAlloc = 4;
    private static final int varIdxEdgeCount = 5;
    private static final int varIdxThresH = 6;
    private static final int varIdxThresL = 7;

    public ScriptC_canny_hysteresis(RenderScript rs) {
        // ScriptC picks the 32-bit or 64-bit bitcode to match the runtime's pointer size.
        super(rs, resourceName, canny_hysteresisBitCode.getBitCode32(), canny_hysteresisBitCode.getBitCode64());
    }

    /**
     * Binds the allocation object itself to the global; no pixel data is copied here.
     */
    public synchronized void set_inAlloc(Allocation v) {
        setVar(varIdxInAlloc, v);
    }

    public synchronized void set_exAlloc(Allocation v) {
        setVar(varIdxExAlloc, v);
    }

    public synchronized void set_eyAlloc(Allocation v) {
        setVar(varIdxEyAlloc, v);
    }

    public synchronized void set_ecAlloc(Allocation v) {
        setVar(varIdxEcAlloc, v);
    }

    public synchronized void set_edgeAlloc(Allocation v) {
        setVar(varIdxEdgeAlloc, v);
    }

    /**
     * Only a setter exists, so this binding offers no way to read edge_count back.
     */
    public synchronized void set_edge_count(int v) {
        setVar(varIdxEdgeCount, v);
    }

    public synchronized void set_thres_h(int v) {
        setVar(varIdxThresH, v);
    }

    public synchronized void set_thres_l(int v) {
        setVar(varIdxThresL, v);
    }

    /**
     * Runs synchronously in the script's order of queued calls, after any globals set before it.
     */
    public void invoke_hysteresis() {
        invoke(funcIdxHysteresis);
    }

    public void invoke_get_edge_count() {
        invoke(funcIdxGetEdgeCount);
    }
}
