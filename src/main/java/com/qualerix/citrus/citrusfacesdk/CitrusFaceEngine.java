/*
 * Wraps a native face library. The static part loads the library, installs the model folder from
 * the app assets, and passes the resulting paths to IInit. Each instance owns a native engine
 * handle (inst) and native face lists. Still images go straight through detectImage. Video uses
 * two lists, detectfaces and trackfaces, which detectVideo and Track hand back and forth through
 * three volatile flags and a lock on this. Release or videoDestroy frees the lists and the engine
 * handle, and the static Destroy calls the global IDestroy.
 */
package com.qualerix.citrus.citrusfacesdk;

import android.content.Context;
import android.util.Log;

import com.qualerix.citrus.citrusfacesdk.Param.ParamDet;
import com.qualerix.citrus.citrusfacesdk.Param.ParamEngine;
import com.qualerix.citrus.citrusfacesdk.Param.ParamFaceInfo;
import com.qualerix.citrus.citrusfacesdk.Param.ParamIQA;
import com.qualerix.citrus.citrusfacesdk.Param.ParamTrack;
import com.qualerix.citrus.utils.CMat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CitrusFaceEngine {
    private static final String TAG = "CitrusFaceEngine";
    /**
     * Set only by Init(Context, boolean); the one-argument Init leaves it as it is.
     */
    public static boolean bNpuMode = false;
    /**
     * Starts at 512 and is overwritten by GetFeatLen, which the one-argument Init never calls.
     */
    public static int featLen = 512;
    private long inst;
    private Faces trackfaces;
    private Faces detectfaces;
    /**
     * True while detectVideo copies trackfaces into detectfaces; Track spins on it before taking
     * the lock.
     */
    private volatile boolean isDetectCopy;
    /**
     * True while Track runs under the lock; detectVideo spins until it clears.
     */
    private volatile boolean isTracking;
    /**
     * True from the end of detectVideo until the next Track merges detectfaces into trackfaces;
     * while it is true, detectVideo returns null without detecting.
     */
    private volatile boolean newDetected;

    static {
        // Runs once when the class loads, so the native methods below can bind.
        System.loadLibrary("CitrusFaceLib");
        Log.i(TAG, "load CitrusFaceLib lib success");
    }

    /**
     * Copies recursively. AssetManager.list returns no entries for a plain file, so an empty list
     * takes the file branch. Returns false once a file fails to copy.
     */
    public static boolean copyFilesFromAssets(Context context, String oldPath, String newPath) {
        try {
            Log.d(TAG, "copyFilesFromAssets" + "(" + oldPath + ',' + newPath + ')');
            String fileNames[] = context.getAssets().list(oldPath);
            if (fileNames.length > 0) {
                // directory
                File file = new File(newPath);
                file.mkdirs();
                for (String fileName : fileNames) {
                    // Stops at the first failing child and leaves the entries copied so far in
                    // place.
                    if (!copyFilesFromAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName))
                        return false;
                }
            } else {
                // file
                // FileOutputStream truncates, so an existing file is overwritten.
                try (InputStream is = context.getAssets().open(oldPath);
                     FileOutputStream fos = new FileOutputStream(new File(newPath))) {
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing asset path, ends the copy with false instead of
            // propagating.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies the bundled model folder into the app files directory in three cases: the folder is
     * missing, v.json is missing, or the bundled Version is higher. An IO or JSON error leaves
     * needUpdate false and keeps the installed files. After a failed copy it removes v.json, so the
     * next call copies again, and returns null.
     */
    public static String updateModel(Context context, boolean npuMode) {
        // Stays false unless one of the three checks below sets it.
        boolean needUpdate = false;

        String sDataPath = context.getFilesDir().getAbsolutePath();
        Log.i(TAG, "updateModel npumodel: " + npuMode);
        // CPU and NPU models live in separate folders with the same name, both in the assets and
        // in the files directory.
        if (npuMode)
            sDataPath += "/Citrus-NPU";
        else
            sDataPath += "/Citrus-CPU";

        // Read APP Version and Model Version
        File fDataPath = new File(sDataPath);
        if (!fDataPath.isDirectory()) {
            needUpdate = true;
            Log.d(TAG, "[needUpdate] !fDataPath.isDirectory()");
        } else {
            File fVersion = new File(sDataPath + "/v.json");
            if (!fVersion.isFile()) {
                needUpdate = true;
                Log.d(TAG, "[needUpdate] !fVersion.isFile()");
            } else {
                try {
                    String json = null;
                    String vpath;
                    if (npuMode)
                        vpath = "Citrus-NPU/v.json";
                    else
                        vpath = "Citrus-CPU/v.json";

                    InputStream is = context.getResources().getAssets().open(vpath);
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    json = new String(buffer, "UTF-8");
                    JSONObject obj = new JSONObject(json);

                    // Version is read as a double, so versions compare as numbers: bundled 1.2
                    // against installed 1.1 sets needUpdate, while bundled 1.2 against installed
                    // 1.2 or 1.3 keeps the files.
                    double value_now = obj.getDouble("Version");

                    FileInputStream stream = new FileInputStream(fVersion);
                    FileChannel fc = stream.getChannel();
                    // The installed v.json is memory-mapped and decoded with the platform default
                    // charset; the mapping stays valid after the stream and channel are closed.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    stream.close();
                    fc.close();
                    json = Charset.defaultCharset().decode(bb).toString();

                    obj = new JSONObject(json);
                    double value_old = obj.getDouble("Version");

                    if (value_now > value_old) {
                        Log.d(TAG, "[needUpdate] value_now > value_old");
                        needUpdate = true;
                    }
                    Log.d(TAG, "now:" + value_now + " old:" + value_old);

                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (needUpdate) {
            boolean copied;
            if (npuMode)
                copied = copyFilesFromAssets(context, "Citrus-NPU", sDataPath);
            else
                copied = copyFilesFromAssets(context, "Citrus-CPU", sDataPath);
            Log.d(TAG, "needUpdate");
            if (!copied) {
                new File(sDataPath + "/v.json").delete();
                return null;
            }
        } else {
            Log.d(TAG, "not needUpdate");
        }
        // The returned folder, for example <files>/Citrus-CPU, serves callers as both the data
        // path and the root of the config files.
        return sDataPath;
    }

    /**
     * Always uses the CPU folder and cfg-cpu.yml, and touches neither bNpuMode nor featLen.
     * Returns 1 when the model folder could not be prepared, otherwise the IInit result.
     */
    public static byte Init(Context context) {
        String configpath = updateModel(context, false);
        Log.i(TAG, "cfg path " + configpath);
        if (configpath == null)
            return 1;

        return IInit(configpath + "/BlackCat/cfg-cpu.yml", configpath);
    }

    public static byte Init(Context context, boolean npuMode) {
        byte ret;
        bNpuMode = npuMode;

        String configpath = updateModel(context, npuMode);
        Log.i(TAG, "Init cfg path " + configpath + ", npuMode: " + npuMode);
        if (configpath == null)
            return 1;

        // The NPU branch uses cfg-s905d3.yml; both configs sit under BlackCat in the prepared
        // folder.
        if (npuMode) {
            //s905d3 model
            ret = IInit(configpath + "/BlackCat/cfg-s905d3.yml", configpath);
        } else {
            //cpu model
            ret = IInit(configpath + "/BlackCat/cfg-cpu.yml", configpath);
        }
        // Refreshes featLen after IInit, whatever IInit returned.
        GetFeatLen();
        return ret;
    }

    public static int GetFeatLen() {
        // Overwrites the shared static, so every engine instance sees the length the native
        // library reports.
        featLen = IGetFeatLen();
        Log.i(TAG, "featLen: " + featLen);
        return featLen;
    }

    /**
     * Uses a default ParamEngine and creates only detectfaces; trackfaces stays as it was, null on
     * a fresh object, so Track, detectVideo, ResetVideo and stop expect an engine made by
     * createVideoEngin.
     */
    public long createImgEngin() {
        // Clearing the flags first means the first detectVideo or Track neither waits nor skips.
        isDetectCopy = false;
        isTracking = false;
        newDetected = false;
        detectfaces = new Faces();
        inst = ICreate(new ParamEngine());
        return inst;
    }

    public long createVideoEngin(ParamEngine paramEngine) {
        isDetectCopy = false;
        isTracking = false;
        newDetected = false;
        detectfaces = new Faces();
        inst = ICreate(paramEngine);
        trackfaces = new Faces();
        return inst;
    }

    /**
     * Frees the native lists first, then the engine handle. The null checks cover an image engine,
     * which has no track list.
     */
    public byte Release() {
        if (null != trackfaces)
            trackfaces.Destroy();
        if (null != detectfaces)
            detectfaces.Destroy();
        return IDelete(inst);
    }

    public static byte Destroy() {
        // Static counterpart of Init, independent of any engine instance.
        return IDestroy();
    }

    /**
     * Same steps as Release.
     */
    public byte videoDestroy() {
        if (null != trackfaces)
            trackfaces.Destroy();
        if (null != detectfaces)
            detectfaces.Destroy();
        return IDelete(inst);
    }

    /**
     * New lists replace the old ones before the engine is reset with pm, so no Java-side list from
     * before the reset is used again.
     */
    public byte ResetVideo(ParamEngine pm) {
        trackfaces.Destroy();
        detectfaces.Destroy();
        detectfaces = new Faces();
        trackfaces = new Faces();
        return IReset(this.inst, pm);
    }

    public byte ResetImage(ParamEngine pm) {
        // an image engine has no track list
        if (null != trackfaces)
            trackfaces.Destroy();
        detectfaces.Destroy();
        detectfaces = new Faces();
        return IReset(this.inst, pm);
    }

    /**
     * Forwards all four parameter groups in one native call.
     */
    public void setParam(ParamDet paramDet, ParamIQA paramIQA, ParamFaceInfo paramFaceInfo, ParamTrack paramTrack) {
        ISetParam(this.inst, paramDet, paramIQA, paramFaceInfo, paramTrack);
    }

    /**
     * One-shot detection that uses neither the face lists nor the flags.
     */
    public List<Face> detectImage(CMat frame) {
        return IDetect(this.inst, frame.getPtr());
    }

    public List<Face> detectVideo(CMat frame) {
        // skip until the tracker has merged the previous detection
        if (newDetected)
            return null;
        try {
            // Waits in 5 ms steps for a running Track; an interrupt ends the wait early and
            // detection goes on.
            while (isTracking) {
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The copy holds the same lock as Track, so Track can't change trackfaces mid-copy.
        // isDetectCopy lets Track spin outside the lock instead of blocking on it.
        synchronized (this) {
            isDetectCopy = true;
            trackfaces.copyTo(detectfaces);
            isDetectCopy = false;
        }
        Log.i("[java]", "track face num beg: " + detectfaces.getFaceNum() + "\n\n");
        // The native detector gets the snapshot of the current tracks in detectfaces along with
        // the frame.
        List<Face> faces = IDetectVideo(this.inst, frame.getPtr(), detectfaces.getPtr());
        // Example: detectVideo on frame 10 sets this, and detectVideo on frame 11 returns null.
        // Track on frame 11 merges and clears it, so detectVideo on frame 12 runs again.
        newDetected = true;
        Log.i("[java]", "det face num end: " + faces.size() + "\n\n");
        return faces;
    }


    public List<Face> Track(CMat frame) {
        // wait while detectVideo copies the track list
        try {
            while (isDetectCopy) {
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        synchronized (this) {
            // Set before the merge, so a detectVideo arriving now spins until this block ends.
            isTracking = true;

            if (newDetected) {
                Log.d(TAG, "Before merge track " + trackfaces.getFaceNum()
                        + " faces, detect " + detectfaces.getFaceNum() + " faces");
                // Merges detectfaces into trackfaces, the reverse direction of the copy in
                // detectVideo.
                detectfaces.mergeTo(trackfaces);
                Log.d(TAG, "After merge: " + trackfaces.getFaceNum() + " faces");
                newDetected = false;
            }
            // Tracks against the merged list and returns the native result for this frame.
            List<Face> listfaces = ITrack(this.inst, frame.getPtr(), trackfaces.getPtr());
            isTracking = false;
            return listfaces;
        }
    }

    /**
     * Replaces both lists with new ones but resets neither the native engine nor the flags; unlike
     * ResetVideo, no engine parameters change.
     */
    public void stop() {
        Log.d(TAG, "stop start");
        trackfaces.Destroy();
        Log.d(TAG, "Destroy trackfaces ok");
        detectfaces.Destroy();
        Log.d(TAG, "Destroy detectfaces ok");
        detectfaces = new Faces();
        Log.d(TAG, "create detectfaces");
        trackfaces = new Faces();
        Log.d(TAG, "stop end");
    }

    public void reStart() {
    }

    /**
     * Process, UpdateFace, FaceQuality and ExtractFeature each pass the engine handle plus the
     * face's native handle and return the native status byte. withpts goes through unchanged.
     */
    public byte Process(CMat img, Face face, byte withpts) {
        return IProcess(this.inst, img.getPtr(), face.getPtr(), withpts);
    }

    public byte UpdateFace(Face face) {
        return IUpdateFace(this.inst, face.getPtr());
    }

    public byte FaceQuality(Face face) {
        return IFaceQuality(this.inst, face.getPtr());
    }

    public byte ExtractFeature(Face face) {
        return IExtractFeature(this.inst, face.getPtr());
    }

    private static native byte IInit(String cfgPath, String dataPath);

    private static native int IGetFeatLen();

    private static native byte IDestroy();

    private static native long ICreate(ParamEngine paramEngine);

    private static native byte IDelete(long inst);

    private static native byte IReset(long inst, ParamEngine pm);

    private static native void ISetParam(long inst, ParamDet paramDet, ParamIQA paramIQA,
                                         ParamFaceInfo paramFaceInfo, ParamTrack paramTrack);

    private static native List<Face> IDetect(long inst, long framePtr);

    private static native List<Face> IDetectVideo(long inst, long framePtr, long facesPtr);

    private static native List<Face> ITrack(long inst, long framePtr, long facesPtr);

    private static native byte IProcess(long inst, long imgPtr, long facePtr, byte withPts);

    private static native byte IUpdateFace(long inst, long facePtr);

    private static native byte IFaceQuality(long inst, long facePtr);

    private static native byte IExtractFeature(long inst, long facePtr);

    private static native byte IIQA(long inst, long facePtr);

    private static native float[] IAlign(long inst, long facePtr);
}
