/*
 * Holds engine settings as public mutable fields: pool size, frame size, detection scale, byte
 * on/off flags and a region given as rx, ry, rw, rh. The constructor fills defaults with every
 * flag off.
 */
package com.qualerix.citrus.citrusfacesdk.Param;

public class ParamEngine
{
    public int poolnum;
    public int w;
    public int h;
    public float detscale;
    public byte usedetscale;
    public byte usemovedetect;
    public byte isCopyDatabuffer;
    public float rx,ry,rw,rh;
    public byte useroi;

    public ParamEngine()
    {
        poolnum = 20;
        w = h = 0;
        detscale = 1.0f;
        usedetscale = 0x00;
        usemovedetect = 0x00;
        useroi = 0x00;
        isCopyDatabuffer = 0x00;
        ry = rx = 0.0f;
        rh = rw = 1.0f;
    }

    @Override
    public String toString()
    {
        // Leaves out the byte flags, including useroi, so two differently flagged configurations
        // can print alike.
        return "poolnum:" + poolnum +
               " [wxh]:" + w + "x" + h +
               " detscale:" + detscale +
               " [rx,ry,rw,rh]:" + rx + "," + ry + "," + rw + "," + rh;
    }
}
