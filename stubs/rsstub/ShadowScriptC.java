/*
 * Stand-in for a device that targets API 35 or lower: there ScriptC scripts may be created, while
 * under Robolectric every compat change reads as enabled and ScriptC refuses them.
 */
package rsstub;

import android.renderscript.ScriptC;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScriptC.class)
public class ShadowScriptC {
	@Implementation
	protected static void throwExceptionIfScriptCUnsupported() {
	}
}
