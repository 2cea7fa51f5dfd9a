/*
 * Wraps a native search index over named faces, loaded from its own library. One handle from
 * ICreate is stored and passed with every call. Reset sets dim, num and type; Add and AddWithFeat
 * insert a face or a raw feature array under a name. BuildIndex, Search, Save and Load act on that
 * same handle, and Search returns pairs of a name and a float.
 */
package com.qualerix.citrus.citrusfacesdk;

import android.util.Log;
import android.util.Pair;

import java.util.List;

public class SearchEngineFace {
    private static final String TAG = "SearchEngineFace";

    static {
        System.loadLibrary("CitrusBlackcat");
        Log.i(TAG, "load CitrusBlackcat lib success");
    }

    private long inst;

    public SearchEngineFace() {
        inst = ICreate();
        // A -1 handle is only logged; the object keeps it, and later calls still pass it to native
        // code.
        if (inst == -1)
            Log.e(TAG, "sdk outTime!!!!");
    }

    public byte Destroy() {
        return IDestroy(this.inst);
    }

    public byte Reset(int dim, int num, int type) {
        return IReset(this.inst, dim, num, type);
    }

    public byte Add(Face face, String name) {
        Log.d(TAG, "faceptr: " + face.getPtr());
        return IAdd(this.inst, face.getPtr(), name);
    }

    public byte AddWithFeat(Feat feat, String name) {
        // Sends the feature's float array directly, so no Face or engine handle is needed.
        return IAddWithFeat(this.inst, feat.feature, name);
    }

    /**
     * k and l go to the native search unchanged, together with the face's handle.
     */
    public List<Pair<String, Float>> Search(Face face, int k, int l) {
        return ISearch(this.inst, face.getPtr(), k, l);
    }

    public byte BuildIndex() {
        return IBuildIndex(this.inst);
    }

    public byte Save(String path) {
        return ISave(this.inst, path);
    }

    public byte Load(String path) {
        return ILoad(this.inst, path);
    }

    /*==========static function===========*/
    private static native long ICreate();

    private static native byte IDestroy(long inst);

    private static native byte IReset(long inst, int dim, int num, int type);

    private static native byte IAdd(long inst, long faceptr, String name);

    private static native byte IAddWithFeat(long inst, float[] feature, String name);

    private static native byte IUpdate(long inst, long faceptr, String name);

    private static native List<Pair<String, Float>> ISearch(long inst, long faceptr, int k, int l);

    private static native List<Pair<String, Float>> ISearchWithFeat(long inst, Feat feat, int k, int l);

    private static native byte IBuildIndex(long inst);

    private static native byte ISave(long inst, String path);

    private static native byte ILoad(long inst, String path);
}
