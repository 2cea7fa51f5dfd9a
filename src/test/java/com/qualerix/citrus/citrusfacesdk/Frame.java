package com.qualerix.citrus.citrusfacesdk;

import com.qualerix.citrus.utils.CMat;

/** A grey frame drawn for the tests and the example: bright squares (faces) on a dark ground. */
class Frame {
    final int w, h;
    final byte[] px;

    Frame(int w, int h) {
        this.w = w;
        this.h = h;
        px = new byte[w * h];
    }

    Frame fill(int x, int y, int fw, int fh, int level) {
        for (int j = y; j < y + fh; j++)
            for (int i = x; i < x + fw; i++)
                px[j * w + i] = (byte) level;
        return this;
    }

    /**
     * A square of side s. Pattern 0 is flat; pattern p darkens the inside of each 4x4 cell (cx, cy) with
     * (p * cx + cy) % 3 == 0, leaving bright lines that keep the square one region.
     */
    Frame square(int x, int y, int s, int pattern) {
        fill(x, y, s, s, 200);
        for (int j = 0; j < s; j++)
            for (int i = 0; i < s; i++)
                if (pattern > 0 && i % 4 > 0 && j % 4 > 0 && (pattern * (i / 4) + j / 4) % 3 == 0)
                    px[(y + j) * w + x + i] = 0;
        return this;
    }

    CMat mat() {
        CMat mat = new CMat();
        mat.set(px, w, h, 1, 0, (byte) 0);
        return mat;
    }
}
