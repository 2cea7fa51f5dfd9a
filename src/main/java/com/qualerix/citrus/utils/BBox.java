package com.qualerix.citrus.utils;

/**
 * The box of a face, read from the native x, y, w, h and score in that order.
 */
public class BBox {
    public float x;
    public float y;
    public float w;
    public float h;
    public float score;

    public BBox(float[] boxscore) {
        x = boxscore[0];
        y = boxscore[1];
        w = boxscore[2];
        h = boxscore[3];
        score = boxscore[4];
    }
}
