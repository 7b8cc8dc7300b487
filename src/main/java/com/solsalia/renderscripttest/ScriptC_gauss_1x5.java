/*
 * Binds Java to the gauss_1x5 script. The source image is set as the global gIn, and forEach_root
 * then runs the root kernel with the given U8 allocation as its output. The element type is
 * checked before launch, so a wrong type throws before any work is queued.
 */
package com.solsalia.renderscripttest;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Binding for the "gauss_1x5" script. root writes a U8 allocation and reads gIn as a script global.
 */
public class ScriptC_gauss_1x5 extends ScriptC {
    private static final String resourceName = "gauss_1x5";
    private static final int forEachIdxRoot = 0;
    private static final int varIdxGIn = 0;

    public ScriptC_gauss_1x5(RenderScript rs) {
        super(rs, resourceName, gauss_1x5BitCode.getBitCode32(), gauss_1x5BitCode.getBitCode64());
        // Cached for the type check in forEach_root.
        u8Element = Element.U8(rs);
    }

    private Element u8Element;

    public synchronized void set_gIn(Allocation v) {
        setVar(varIdxGIn, v);
    }

    public void forEach_root(Allocation ain) {
        // check ain
        if (!ain.getType().getElement().isCompatible(u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // The null input means root reads only gIn. ain receives the filtered result over its full
        // extent.
        forEach(forEachIdxRoot, (Allocation) null, ain, null);
    }
}
