/* Stand-in for the RenderScript headers: the types and calls the scripts use, compiled as C by the
 * stand-in driver. An allocation is plain memory, row after row. */
#include <math.h>
#include <stdint.h>

typedef uint8_t uchar;
typedef uint32_t uint;
typedef struct { uint32_t x, y; } uint2;

struct Allocation { char *data; uint32_t x, y, size; };
typedef struct Allocation *rs_allocation;

#define RS_ELEMENT_AT(T) \
	static inline T rsGetElementAt_##T(rs_allocation a, uint32_t x, uint32_t y) { return ((T *) a->data)[y * a->x + x]; } \
	static inline void rsSetElementAt_##T(rs_allocation a, T v, uint32_t x, uint32_t y) { ((T *) a->data)[y * a->x + x] = v; }
RS_ELEMENT_AT(uchar) RS_ELEMENT_AT(int) RS_ELEMENT_AT(uint) RS_ELEMENT_AT(uint2) RS_ELEMENT_AT(float)

static inline uint32_t rsGetDimX(rs_allocation a) { return a->x; }
static inline uint32_t rsGetDimY(rs_allocation a) { return a->y; }

#define min(a, b) ((a) < (b) ? (a) : (b))
#define max(a, b) ((a) > (b) ? (a) : (b))
#define clamp(v, lo, hi) min(max(v, lo), hi)
