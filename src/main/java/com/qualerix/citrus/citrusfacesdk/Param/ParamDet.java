/*
 * Holds face-detection settings as public mutable fields. The nested classes give the integer
 * codes that type and keep take. The constructor sets a default for every field.
 */
package com.qualerix.citrus.citrusfacesdk.Param;

public class ParamDet
{
    public class DETTYPE
    {
        public final static int TYPE_A = 0;
        public final static int TYPE_B = 1;
    }
    public class KEEPSTRATEGY
    {
        public final static int SCORE_PRIORITY = 0;
        public final static int CENTER_PRIORITY = 1;
    }

    public float minsz;
    public float maxsz;
    public int maxface;
    public int keep;
    public int type;
    public byte with_pts;

    public ParamDet()
    {
        minsz = 0.0f;
        maxsz = 1.0f;
        maxface = -1;
        keep = KEEPSTRATEGY.CENTER_PRIORITY;
        type = DETTYPE.TYPE_B;
        with_pts = 0x01;
    }
}
