/*
 * Java handle to a native list of faces whose capacity is chosen at construction. The engine
 * passes its handle to detection and tracking, and moves faces between two such lists with copyTo
 * and mergeTo. Native memory is released only through Destroy, since finalize just calls the
 * superclass.
 */
package com.qualerix.citrus.citrusfacesdk;

public class Faces {
    private long inst;
    private int maxface = 20;

    public Faces() {
        inst = ICreate(maxface);
    }

    /**
     * Example: Faces(5) asks for 5, while Faces(0) or Faces(-3) keeps the default 20.
     */
    public Faces(int n) {
        if (n > 0)
            maxface = n;
        this.inst = Faces.ICreate(maxface);
    }

    public void Destroy() {
        Faces.IDestroy(this.inst);
    }

    public long getPtr() {
        return inst;
    }

    public int getFaceNum() {
        return In(this.inst);
    }

    /**
     * Builds a new wrapper on each call around the handle at index i; the Java side does no range
     * check.
     */
    public Face getFace(int i) {
        return new Face(Iface(this.inst, i));
    }

    public int addFace(Face face) {
        return IAdd(this.inst, face.getPtr());
    }

    /**
     * Passes this list first and the target second; mergeTo uses the same order.
     */
    public void copyTo(Faces faces) {
        ICopyTo(this.inst, faces.getPtr());
    }

    public void mergeTo(Faces faces) {
        IMergeTo(this.inst, faces.getPtr());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private static native long ICreate(int maxFaces);

    private static native char IDestroy(long inst);

    private static native long Iface(long inst, int index);

    private static native int In(long inst);

    private static native int IAdd(long inst, long facePtr);

    private static native void ICopyTo(long inst, long otherPtr);

    private static native void IMergeTo(long inst, long otherPtr);
}
