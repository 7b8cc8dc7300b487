#pragma version(1)
#pragma rs java_package_name(com.solsalia.renderscripttest)

// U32_2 gradients: (magnitude, direction 0..3 for 0, 45, 90 and 135 degrees)
rs_allocation gradAlloc;

// Launched on the interior: the magnitude where it is not smaller than both neighbours along its
// direction, else 0
int __attribute__((kernel)) root(uint32_t x, uint32_t y) {
    const int dx[4] = {1, 1, 0, -1};
    const int dy[4] = {0, 1, 1, 1};
    uint2 grad = rsGetElementAt_uint2(gradAlloc, x, y);
    uint2 ahead = rsGetElementAt_uint2(gradAlloc, x + dx[grad.y], y + dy[grad.y]);
    uint2 behind = rsGetElementAt_uint2(gradAlloc, x - dx[grad.y], y - dy[grad.y]);
    return grad.x >= ahead.x && grad.x >= behind.x ? grad.x : 0;
}

int __attribute__((kernel)) clear(uint32_t x, uint32_t y) {
    return 0;
}
