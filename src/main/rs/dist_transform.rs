#pragma version(1)
#pragma rs java_package_name(com.seldeza.distancetransform)

// U32 map, transformed in place
rs_allocation inAlloc;
uint32_t width;
uint32_t height;
// Distance given to every pixel that is not a feature before the passes
uint32_t max_value;

// The value at (x, y) becomes at most the neighbour's + 1
static void relax(uint32_t x, uint32_t y, uint32_t nx, uint32_t ny) {
    uint32_t d = rsGetElementAt_uint(inAlloc, nx, ny) + 1;
    if (d < rsGetElementAt_uint(inAlloc, x, y)) {
        rsSetElementAt_uint(inAlloc, d, x, y);
    }
}

// Forward raster scan: each value = min(itself, left + 1, up + 1)
void first_pass_() {
    for (uint32_t y = 0; y < height; y++) {
        for (uint32_t x = 0; x < width; x++) {
            if (x > 0) relax(x, y, x - 1, y);
            if (y > 0) relax(x, y, x, y - 1);
        }
    }
}

// Backward raster scan with the right and down neighbours: the city-block distance to the nearest
// feature
void second_pass_() {
    for (uint32_t y = height; y-- > 0;) {
        for (uint32_t x = width; x-- > 0;) {
            if (x + 1 < width) relax(x, y, x + 1, y);
            if (y + 1 < height) relax(x, y, x, y + 1);
        }
    }
}

// 0 on features (non-zero input), such as edges; max_value elsewhere
uint32_t __attribute__((kernel)) initialize(uint32_t x, uint32_t y) {
    return rsGetElementAt_uint(inAlloc, x, y) ? 0 : max_value;
}

uint32_t __attribute__((kernel)) clear(uint32_t x, uint32_t y) {
    return 0;
}
