/*
 * Java handle to a native face record. Each getter passes the stored handle to a static native
 * method and returns its result; getBox wraps the returned values in a BBox. A Face is either
 * created through ICreate or wraps a handle from Faces.getFace, and engine methods reach it
 * through getPtr. Both equality and hash code come from the native track id.
 */
package com.qualerix.citrus.citrusfacesdk;

import com.qualerix.citrus.utils.BBox;

public class Face {
    private long inst;

    public Face() {
        inst = Face.ICreate();
    }

    /**
     * Wraps an existing handle, such as one from Faces.getFace, without allocating a new record.
     */
    public Face(long inst_) {
        inst = inst_;
    }

    public long getPtr() {
        return inst;
    }

    public BBox getBox() {
        return new BBox(IBox(inst));
    }

    /**
     * Frees the native record through IDestroy; inst keeps its old value.
     */
    public void clear(){
        Face.IDestroy(inst);
    }

    public int getTrackid() {
        return IGetTrackid(inst);
    }

    public byte canReExtract() {
        return ICANEXTRACTFEAT(inst);
    }

    public byte isGoodQuality() {
        return IIsGoodQuality(inst);
    }

    public byte isGoodSharpness() {
        return IIsGoodSharpness(inst);
    }

    public float getIQA() {
        return IGetIQA(inst);
    }

    public byte isGoodHeadPose() {
        return IIsGoodHeadPose(inst);
    }

    public float getSharpness() {
        return ISharpness(inst);
    }

    public float[] getPose() {
        return IPose(inst);
    }

    public float[] getPTS() {
        return I5PTS(inst);
    }

    public float getFaceSocre() {
        return IFACESCORE(inst);
    }

    public Feat getFeature() {
        return IFeat(inst);
    }

    public Image getImage() {
        return IGetImage(inst);
    }

    private static native long ICreate();

    private static native char IDestroy(long inst);

    private static native float[] IBox(long inst);

    private static native char IUpdateGoodFace(long inst);

    private static native int IGetTrackid(long inst);

    private static native void INEEDREEXTRACT(long inst);

    private static native byte ICANEXTRACTFEAT(long inst);

    private static native byte IIsGoodQuality(long inst);

    private static native Feat IFeat(long inst);

    private static native Image IGetImage(long inst);

    private static native byte IIsGoodSharpness(long inst);

    private static native byte IIsGoodHeadPose(long inst);

    private static native float ISharpness(long inst);

    private static native float IFACESCORE(long inst);

    private static native float[] IPose(long inst);

    private static native float IGetIQA(long inst);

    private static native float[] I5PTS(long inst);

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Face)
            return ((Face) obj).getTrackid() == this.getTrackid();
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both use the track id. The id is fetched from native code on
        // each call, so a face stored in a hash set should keep its track id.
        return getTrackid();
    }
}
