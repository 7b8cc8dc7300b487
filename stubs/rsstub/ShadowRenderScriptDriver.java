/*
 * Stand-in for a device's RenderScript driver under Robolectric, whose own ShadowRenderScript only
 * hands out ids. A script's "bitcode" is its source: it is compiled with gcc as C against rs.h, and
 * its exports are numbered by declaration order as the RenderScript compiler does. The memory and
 * the kernel runs are in rsdriver.c.
 */
package rsstub;

import android.content.Context;
import android.renderscript.RenderScript;
import android.renderscript.RenderScriptCacheDir;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;

@Implements(RenderScript.class)
public class ShadowRenderScriptDriver extends ShadowRenderScript {
	static {
		System.loadLibrary("rsdriver");
	}

	private static native long alloc(int x, int y, int elementSize);
	private static native void copy(long alloc, Object array, int x0, int y0, int w, int h, boolean in);
	private static native long open(String library);
	private static native void set(long script, String global, byte[] value);
	private static native void invoke(long script, String function);
	private static native void forEach(long script, String kernel, long out, int[] limits);

	private static int compiled;
	/** Per script: its exported globals, kernels (slot 0 is root) and invokable functions. */
	private static final Map<Long, List<List<String>>> exports = new HashMap<>();
	/** Per type id - 1: x, y and the element size. */
	private final List<int[]> types = new ArrayList<>();

	@Implementation
	protected static RenderScript internalCreate(Context ctx, int sdkVersion, RenderScript.ContextType ct, int flags) {
		RenderScriptCacheDir.setupDiskCache(ctx.getCacheDir());
		return ShadowRenderScript.internalCreate(ctx, sdkVersion, ct, flags);
	}

	/** The element id is its size in bytes: data types 1-3 are floats of 2, 4 and 8 bytes, then
	 * signed and unsigned integers of 1, 2, 4 and 8. */
	@Implementation
	protected long rsnElementCreate(long con, long type, int kind, boolean norm, int vecSize) {
		return (type < 4 ? 1 << type : 1 << ((type - 4) & 3)) * vecSize;
	}

	@Implementation
	protected long rsnTypeCreate(long con, long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
		types.add(new int[] {x, Math.max(y, 1), (int) eid});
		return types.size();
	}

	@Implementation
	protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
		int[] t = types.get((int) type - 1);
		return alloc(t[0], t[1], t[2]);
	}

	@Implementation
	protected void rsnAllocationData2D(long con, long id, int xoff, int yoff, int mip, int face, int w, int h,
			Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
		copy(id, d, xoff, yoff, w, h, true);
	}

	@Implementation
	protected void rsnAllocationRead(long con, long id, Object d, int dt, int mSize, boolean usePadding) {
		copy(id, d, 0, 0, 0, 0, false);
	}

	@Implementation
	protected long rsnScriptCCreate(long con, String resName, String cacheDir, byte[] script, int length)
			throws Exception {
		File source = new File(cacheDir, resName + ".rs");
		File library = new File(cacheDir, resName + (++compiled) + ".so");
		Files.write(source.toPath(), script);
		Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-Wno-attributes", "-x", "c",
				"-include", "stubs/rs.h", "-o", library.getPath(), source.getPath()).inheritIO().start();
		if (gcc.waitFor() != 0) {
			return 0;
		}
		String s = new String(script, 0, length, "UTF-8");
		List<String> kernels = names(s, "__attribute__\\(\\(kernel\\)\\)\\s+(\\w+)");
		kernels.remove("root");
		kernels.add(0, "root");
		long id = open(library.getPath());
		exports.put(id, List.of(names(s, "(?m)^(?!static|const)\\w+\\s+(\\w+)\\s*(?:=[^;]*)?;"), kernels,
				names(s, "(?m)^void\\s+(\\w+)\\s*\\(")));
		return id;
	}

	private static List<String> names(String source, String regex) {
		List<String> names = new ArrayList<>();
		for (Matcher m = Pattern.compile(regex).matcher(source); m.find();) {
			names.add(m.group(1));
		}
		return names;
	}

	@Implementation
	protected void rsnScriptSetVarI(long con, long script, int slot, int val) {
		rsnScriptSetVarV(con, script, slot, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(val).array());
	}

	@Implementation
	protected void rsnScriptSetVarObj(long con, long script, int slot, long val) {
		rsnScriptSetVarV(con, script, slot, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(val).array());
	}

	@Implementation
	protected void rsnScriptSetVarV(long con, long script, int slot, byte[] val) {
		set(script, exports.get(script).get(0).get(slot), val);
	}

	@Implementation
	protected void rsnScriptForEach(long con, long script, int slot, long[] ains, long aout, byte[] params,
			int[] limits) {
		forEach(script, exports.get(script).get(1).get(slot), aout, limits);
	}

	@Implementation
	protected void rsnScriptInvoke(long con, long script, int slot) {
		invoke(script, exports.get(script).get(2).get(slot));
	}
}
