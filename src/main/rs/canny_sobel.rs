#pragma version(1)
#pragma rs java_package_name(com.solsalia.renderscripttest)

// Smoothed U8 frame
rs_allocation inAlloc;
// F32 gradients along x and y
rs_allocation outSobelX;
rs_allocation outSobelY;
// Magnitudes below it become 0
int thres_l;

static int pixel(uint32_t x, uint32_t y) {
    return rsGetElementAt_uchar(inAlloc, x, y);
}

// Launched on the interior: 3x3 Sobel. Stores gx and gy, and returns the rounded magnitude and the
// gradient's direction as 0..3 for 0, 45, 90 and 135 degrees.
uint2 __attribute__((kernel)) root(uint32_t x, uint32_t y) {
    float gx = pixel(x + 1, y - 1) + 2 * pixel(x + 1, y) + pixel(x + 1, y + 1)
             - pixel(x - 1, y - 1) - 2 * pixel(x - 1, y) - pixel(x - 1, y + 1);
    float gy = pixel(x - 1, y + 1) + 2 * pixel(x, y + 1) + pixel(x + 1, y + 1)
             - pixel(x - 1, y - 1) - 2 * pixel(x, y - 1) - pixel(x + 1, y - 1);
    rsSetElementAt_float(outSobelX, gx, x, y);
    rsSetElementAt_float(outSobelY, gy, x, y);

    uint2 grad;
    grad.x = round(sqrt(gx * gx + gy * gy));
    if ((int) grad.x < thres_l) {
        grad.x = 0;
    }
    float angle = atan2(gy, gx) * 180.0f / M_PI;
    if (angle < 0) {
        angle += 180.0f;
    }
    grad.y = (uint) ((angle + 22.5f) / 45.0f) % 4;
    return grad;
}

uint2 __attribute__((kernel)) clear(uint32_t x, uint32_t y) {
    uint2 zero = {0, 0};
    return zero;
}
