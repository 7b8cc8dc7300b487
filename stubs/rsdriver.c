/*
 * Stand-in for a device's RenderScript driver, the native half of rsstub/ShadowRenderScriptDriver:
 * keeps allocation memory, loads a script compiled as C, sets its globals and runs its kernels and
 * invokable functions by name.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "rs.h"

#define FN(r, name) JNIEXPORT r JNICALL Java_rsstub_ShadowRenderScriptDriver_##name(JNIEnv *env, jclass cls

FN(jlong, alloc), jint x, jint y, jint size) {
	struct Allocation *a = malloc(sizeof *a);
	a->x = x;
	a->y = y;
	a->size = size;
	a->data = calloc((size_t) x * y, size);
	return (jlong) a;
}

/* Copies a w x h block of a Java array into the allocation at (x0, y0), or the whole allocation out. */
FN(void, copy), jlong id, jobject array, jint x0, jint y0, jint w, jint h, jboolean in) {
	struct Allocation *a = (struct Allocation *) id;
	char *p = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
	if (!in)
		memcpy(p, a->data, (size_t) a->x * a->y * a->size);
	for (jint r = 0; in && r < h; r++)
		memcpy(a->data + ((size_t) (y0 + r) * a->x + x0) * a->size, p + (size_t) r * w * a->size, (size_t) w * a->size);
	(*env)->ReleasePrimitiveArrayCritical(env, array, p, 0);
}

FN(jlong, open), jstring path) {
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	void *h = dlopen(s, RTLD_NOW | RTLD_LOCAL);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return (jlong) h;
}

static void *sym(JNIEnv *env, jlong script, jstring name) {
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	void *p = dlsym((void *) script, s);
	(*env)->ReleaseStringUTFChars(env, name, s);
	return p;
}

FN(void, set), jlong script, jstring name, jbyteArray value) {
	(*env)->GetByteArrayRegion(env, value, 0, (*env)->GetArrayLength(env, value), sym(env, script, name));
}

FN(void, invoke), jlong script, jstring name) {
	((void (*)(void)) sym(env, script, name))();
}

/* Runs a kernel over limits {xstart, xend, ystart, yend} (an end of 0, or no limits: the whole
 * allocation), storing each return value by the output's element size. */
FN(void, forEach), jlong script, jstring name, jlong out, jintArray limits) {
	struct Allocation *a = (struct Allocation *) out;
	void *f = sym(env, script, name);
	jint l[4] = {0};
	if (limits)
		(*env)->GetIntArrayRegion(env, limits, 0, 4, l);
	for (uint32_t y = l[2]; y < (l[3] ? l[3] : a->y); y++)
		for (uint32_t x = l[0]; x < (l[1] ? l[1] : a->x); x++) {
			char *d = a->data + ((size_t) y * a->x + x) * a->size;
			if (a->size == 1)
				*(uint8_t *) d = ((uint8_t (*)(uint32_t, uint32_t)) f)(x, y);
			else if (a->size == 4)
				*(uint32_t *) d = ((uint32_t (*)(uint32_t, uint32_t)) f)(x, y);
			else
				*(uint2 *) d = ((uint2 (*)(uint32_t, uint32_t)) f)(x, y);
		}
}
