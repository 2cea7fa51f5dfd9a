/*
 * Holds one byte, type, for OR-ing the power-of-two IQA_ flags, e.g. 0x01|0x04 = 0x05.
 */
package com.qualerix.citrus.citrusfacesdk.Param;

public class ParamIQA
{
    public static final byte IQA_SHARPNESS = 0x01;
    public static final byte IQA_HEADPOSE  = 0x02;
    public static final byte IQA_LIGHTNESS = 0x04;

    public byte type;

    public ParamIQA()
    {
        type = 0x00;
    }
}
