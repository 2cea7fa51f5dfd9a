/*
 * Plain holder, returned by Face.getImage, for a byte buffer with its height, width and type.
 */
package com.qualerix.citrus.citrusfacesdk;

public class Image {
    public byte[] data;
    public int height;
    public int width;
    public int type;

    public void setData(byte[] data) {
        this.data = data;
    }
}
