#pragma version(1)
#pragma rs java_package_name(com.solsalia.renderscripttest)

// I32 magnitudes after non-maximal suppression
rs_allocation inAlloc;
// x and y of each edge pixel, in the order they are marked
rs_allocation exAlloc;
rs_allocation eyAlloc;
// 1x1: the edge count, written by get_edge_count()
rs_allocation ecAlloc;
// I32 edge map, non-zero on edge pixels
rs_allocation edgeAlloc;
int edge_count;
int thres_h;
int thres_l;

static void mark(int x, int y) {
    rsSetElementAt_int(edgeAlloc, 255, x, y);
    rsSetElementAt_int(exAlloc, x, edge_count, 0);
    rsSetElementAt_int(eyAlloc, y, edge_count, 0);
    edge_count++;
}

// Every pixel at or above thres_h starts an edge, which grows through the 8 neighbours of its
// pixels to those at or above thres_l. The list of marked pixels is also the work list.
void hysteresis() {
    int width = rsGetDimX(inAlloc);
    int height = rsGetDimY(inAlloc);
    int next = edge_count;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            rsSetElementAt_int(edgeAlloc, 0, x, y);
        }
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (rsGetElementAt_int(inAlloc, x, y) < thres_h || rsGetElementAt_int(edgeAlloc, x, y)) {
                continue;
            }
            mark(x, y);
            for (; next < edge_count; next++) {
                int ex = rsGetElementAt_int(exAlloc, next, 0);
                int ey = rsGetElementAt_int(eyAlloc, next, 0);
                for (int ny = max(ey - 1, 0); ny <= min(ey + 1, height - 1); ny++) {
                    for (int nx = max(ex - 1, 0); nx <= min(ex + 1, width - 1); nx++) {
                        if (rsGetElementAt_int(inAlloc, nx, ny) >= thres_l && !rsGetElementAt_int(edgeAlloc, nx, ny)) {
                            mark(nx, ny);
                        }
                    }
                }
            }
        }
    }
}

void get_edge_count() {
    rsSetElementAt_int(ecAlloc, edge_count, 0, 0);
}
