/*
 * Runs the SDK's whole flow once and prints each result. The static Init loads the model and sets
 * featLen, and an image engine is then configured and used to detect two drawn faces. Each face
 * gets quality scores and a feature and is added to a gallery under a name chosen by its position.
 * After the index is built, a face from a second frame is searched against the gallery, and
 * teardown runs in reverse order of setup.
 */
package com.qualerix.citrus.citrusfacesdk;

import android.util.Pair;

import com.qualerix.citrus.citrusfacesdk.Param.ParamDet;
import com.qualerix.citrus.citrusfacesdk.Param.ParamFaceInfo;
import com.qualerix.citrus.citrusfacesdk.Param.ParamIQA;
import com.qualerix.citrus.citrusfacesdk.Param.ParamTrack;
import com.qualerix.citrus.utils.BBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's example (README): an app's steps, start to end, printing what each returns. */
@RunWith(RobolectricTestRunner.class)
public class CitrusExample {
    @Test
    public void run() {
        // Init comes before any engine is made, and featLen is only meaningful after it; false
        // selects the Citrus-CPU model folder, as ModelInstallTest shows.
        System.out.println("Init: " + CitrusFaceEngine.Init(RuntimeEnvironment.getApplication(), false)
                + ", feature length " + CitrusFaceEngine.featLen);
        CitrusFaceEngine engine = new CitrusFaceEngine();
        System.out.println("createImgEngin: " + engine.createImgEngin());
        ParamIQA iqa = new ParamIQA();
        // Both flags are combined by OR, which asks for the sharpness and the lightness checks
        // together.
        iqa.type = ParamIQA.IQA_SHARPNESS | ParamIQA.IQA_LIGHTNESS;
        engine.setParam(new ParamDet(), iqa, new ParamFaceInfo(), new ParamTrack());

        SearchEngineFace gallery = new SearchEngineFace();
        // The frame is 120x60 with 40px squares at x 10 and x 70, drawn in patterns 1 and 2 so
        // that their features differ.
        for (Face face : engine.detectImage(new Frame(120, 60).square(10, 10, 40, 1).square(70, 10, 40, 2).mat())) {
            BBox b = face.getBox();
            // The frame's midpoint, 60, splits the two squares: the one at x 10 becomes alice and
            // the one at x 70 becomes bob.
            String name = b.x < 60 ? "alice" : "bob";
            // UpdateFace runs before the print so that sharpness, IQA and the quality flag are
            // filled in.
            engine.UpdateFace(face);
            System.out.printf("detectImage: %s at %.0f,%.0f %.0fx%.0f, score %.2f, sharpness %.3f, IQA %.2f,"
                    + " good quality %d%n", name, b.x, b.y, b.w, b.h, b.score, face.getSharpness(), face.getIQA(),
                    face.isGoodQuality());
            System.out.println("ExtractFeature: " + engine.ExtractFeature(face) + ", Add " + name + ": "
                    + gallery.Add(face, name));
        }
        // Search sees only entries present at the last BuildIndex, so the index is built after
        // every Add.
        System.out.println("BuildIndex: " + gallery.BuildIndex());

        // The probe is pattern 2, like bob's square, at a new position; get(0) assumes exactly one
        // detection.
        Face probe = engine.detectImage(new Frame(120, 60).square(40, 15, 40, 2).mat()).get(0);
        System.out.println("second frame, ExtractFeature: " + engine.ExtractFeature(probe));
        for (Pair<String, Float> found : gallery.Search(probe, 2, 0))
            System.out.printf("Search: %s, similarity %.3f%n", found.first, found.second);
        // Teardown order: the gallery, then the engine instance, then the static Destroy that
        // undoes Init.
        gallery.Destroy();
        engine.Release();
        CitrusFaceEngine.Destroy();
    }
}
