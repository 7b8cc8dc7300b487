#pragma version(1)
#pragma rs java_package_name(com.solsalia.renderscripttest)

// U8 luminance frame to smooth
rs_allocation gIn;

// 5-tap binomial smoothing (1 4 6 4 1)/16 along x, samples past the border clamped to the edge
uchar __attribute__((kernel)) root(uint32_t x, uint32_t y) {
    const int weights[5] = {1, 4, 6, 4, 1};
    int last = rsGetDimX(gIn) - 1;
    int sum = 8;
    for (int k = -2; k <= 2; k++) {
        sum += weights[k + 2] * rsGetElementAt_uchar(gIn, clamp((int) x + k, 0, last), y);
    }
    return sum / 16;
}
