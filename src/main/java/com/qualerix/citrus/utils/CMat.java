/*
 * Wraps a native object kept as a long handle. The constructor creates it, set and setWithRoi pass
 * image bytes and sizes to it, and Destroy frees it.
 */
package com.qualerix.citrus.utils;

import android.util.Log;

public class CMat {
    private long inst;
    public CMat()
    {
        inst = ICreate();
    }

    public byte Destroy()
    {
        // Zeroing inst after the native free makes repeat calls return 0 without freeing twice.
        if(inst != 0)
        {
            byte ret = IDestroy(inst);
            inst = 0;
            return ret;
        }
        else
            return 0;
    }

    public long getPtr()
    {
        return inst;
    }

    public byte set(byte[] data, int w, int h, int c, int orientation, byte copy)
    {
        return ISet(inst, data, w, h, c, orientation, copy);
    }

    public byte setWithRoi(byte[] data, int w, int h, int c, int orientation, byte copy, float rx, float ry, float rw, float rh)
    {
        return ISetRoi(inst, data, w, h, c, orientation, copy, rx, ry, rw, rh);
    }

    /**
     * Destroy's zero check lets the finalizer run after an explicit Destroy without a second
     * native free.
     */
    @Override
    protected void finalize() throws Throwable {
        this.Destroy();
        super.finalize();
    }

    static private native long ICreate();
    static private native byte IDestroy(long inst);
    static private native byte ISet(long inst, byte[] data, int w, int h, int c, int orientation, byte copy);
    static private native byte ISetRoi(long inst, byte[] data, int w, int h, int c, int orientation, byte copy, float rx, float ry, float rw, float rh);
    static {
        System.loadLibrary("CitrusFaceLib");
        Log.i("CMAT", "load CitrusFaceLib lib success");
    };
}
