/*
 * Drives CitrusFaceEngine on grey frames drawn by Frame and asserts what it returns. The tests
 * cover detection under ParamDet limits and regions of interest, landmarks and crops, quality
 * flags, features, head pose, video detection with tracking, and the Faces list helpers. Each test
 * depends on the @Before Init having loaded the CPU model. Each one then creates the image or
 * video engine it needs and passes null to setParam for the parts it leaves alone.
 */
package com.qualerix.citrus.citrusfacesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualerix.citrus.citrusfacesdk.Param.ParamDet;
import com.qualerix.citrus.citrusfacesdk.Param.ParamEngine;
import com.qualerix.citrus.citrusfacesdk.Param.ParamFaceInfo;
import com.qualerix.citrus.citrusfacesdk.Param.ParamIQA;
import com.qualerix.citrus.citrusfacesdk.Param.ParamTrack;
import com.qualerix.citrus.utils.BBox;
import com.qualerix.citrus.utils.CMat;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {
    /**
     * JUnit builds a new test object for every test, so each test starts with its own engine
     * instance.
     */
    private final CitrusFaceEngine engine = new CitrusFaceEngine();

    @Before
    public void init() {
        assertEquals(0, CitrusFaceEngine.Init(RuntimeEnvironment.getApplication(), false));
    }

    /**
     * Fails the test unless exactly one face was found; SearchEngineFaceTest uses it too.
     */
    static Face only(List<Face> faces) {
        assertEquals(1, faces.size());
        return faces.get(0);
    }

    /** The face whose box starts at x. */
    static Face at(List<Face> faces, int x) {
        // The float x is compared exactly, which works because boxes of drawn squares land on
        // whole pixels.
        for (Face face : faces)
            if (face.getBox().x == x)
                return face;
        // The error names the missing x, which is clearer than a null dereference later in the
        // test.
        throw new AssertionError("no face at x " + x);
    }

    static void assertBox(Face face, int x, int y, int s) {
        BBox b = face.getBox();
        // The tolerance is zero and width and height must both equal s, because drawn squares have
        // exact edges.
        assertArrayEquals(new float[] {x, y, s, s}, new float[] {b.x, b.y, b.w, b.h}, 0);
    }

    static float cosine(Face a, Face b) {
        float dot = 0;
        // Computes a plain dot product over featLen values; the 0.99 and 0.5 thresholds treat it
        // as a cosine of unit-length features.
        for (int i = 0; i < CitrusFaceEngine.featLen; i++)
            dot += a.getFeature().feature[i] * b.getFeature().feature[i];
        return dot;
    }

    @Test
    public void detectsTheFacesOfAPicture() {
        engine.createImgEngin();
        ParamDet det = new ParamDet();
        engine.setParam(det, new ParamIQA(), new ParamFaceInfo(), new ParamTrack());
        // The 160x120 frame holds a patterned 40px square at (20,30) and a flat 20px square at
        // (100,20).
        Frame frame = new Frame(160, 120).square(20, 30, 40, 1).square(100, 20, 20, 0);
        List<Face> faces = engine.detectImage(frame.mat());
        assertEquals(2, faces.size());
        // Faces come out in score order: the flat 20px square scores higher than the patterned one
        // and is listed first.
        assertBox(faces.get(0), 100, 20, 20);
        assertBox(faces.get(1), 20, 30, 40);
        assertTrue(faces.get(0).getFaceSocre() > faces.get(1).getFaceSocre());

        // A 100-byte buffer is too short for a 160x120 one-channel frame, which needs 19200 bytes,
        // so set returns nonzero.
        assertNotEquals(0, new CMat().set(new byte[100], 160, 120, 1, 0, (byte) 0));
        // A frame with no squares yields an empty list, not null.
        assertTrue(engine.detectImage(new Frame(160, 120).mat()).isEmpty());
        CMat left = new CMat();
        // The fractions 0, 0, 0.5, 1 keep the left 80 columns, which hold the square at x 20 but
        // not the one at x 100.
        assertEquals(0, left.setWithRoi(frame.px, 160, 120, 1, 0, (byte) 0, 0, 0, 0.5f, 1));
        assertBox(only(engine.detectImage(left)), 20, 30, 40);

        // maxface 1 keeps only the highest-scoring face, the flat one at x 100.
        det.maxface = 1;
        engine.setParam(det, null, null, null);
        assertBox(only(engine.detectImage(frame.mat())), 100, 20, 20);
        // maxface -1 removes the count limit, and minsz 0.25 rejects the 20px square while keeping
        // the 40px one.
        det.maxface = -1;
        det.minsz = 0.25f;
        engine.setParam(det, null, null, null);
        assertBox(only(engine.detectImage(frame.mat())), 20, 30, 40);

        // The engine region becomes the right half (rx and rw 0.5), which leaves out the square at
        // x 20, the only face the previous setting found.
        ParamEngine right = new ParamEngine();
        right.useroi = 1;
        right.rx = right.rw = 0.5f;
        assertEquals(0, engine.ResetImage(right));
        assertTrue(engine.detectImage(frame.mat()).isEmpty());
        assertEquals(0, engine.Release());
    }

    /**
     * Creates an image engine whose configuration sets only the IQA type.
     */
    private void startImageEngine(byte iqaType) {
        engine.createImgEngin();
        ParamIQA iqa = new ParamIQA();
        iqa.type = iqaType;
        engine.setParam(null, iqa, null, null);
    }

    @Test
    public void analysesAFace() {
        startImageEngine(ParamIQA.IQA_SHARPNESS);
        // Two pattern-1 squares at x 10 and x 60 should give nearly equal features, pattern 2 at x
        // 110 should give a different one, and the flat 30px square at x 160 has no texture.
        Frame frame = new Frame(200, 60).square(10, 10, 40, 1).square(60, 10, 40, 1).square(110, 10, 40, 2)
                .square(160, 10, 30, 0);
        List<Face> faces = engine.detectImage(frame.mat());
        Face a = at(faces, 10), again = at(faces, 60), other = at(faces, 110), flat = at(faces, 160);

        // Flag 1 asks Process for landmarks; the square at (10,10) with side 40 gets its first
        // point at (22,26).
        assertEquals(0, engine.Process(frame.mat(), a, (byte) 1));
        assertArrayEquals(new float[] {22, 26}, new float[] {a.getPTS()[0], a.getPTS()[1]}, 1e-3f);
        // The crop of the flat square is 32x32 at one byte per pixel, and its last byte is the
        // square's level, 200.
        Image image = flat.getImage();
        assertEquals(32, image.width);
        assertEquals(32 * 32, image.data.length);
        assertEquals((byte) 200, image.data[32 * 32 - 1]);

        // The quality flags below are read only after UpdateFace.
        for (Face face : faces)
            assertEquals(0, engine.UpdateFace(face));
        assertEquals(1, a.isGoodSharpness());
        assertEquals(1, a.canReExtract());
        // The untextured square fails sharpness, overall quality and re-extraction.
        assertEquals(0, flat.isGoodSharpness());
        assertEquals(0, flat.isGoodQuality());
        assertEquals(0, flat.canReExtract());

        assertEquals(0, engine.ExtractFeature(a));
        assertEquals(0, engine.ExtractFeature(again));
        assertEquals(0, engine.ExtractFeature(other));
        assertTrue(cosine(a, again) > 0.99f);
        assertTrue(cosine(a, other) < 0.5f);
        // After an extraction canReExtract drops to 0, and it stays 0 when an update brings no
        // better quality.
        assertEquals(0, a.canReExtract());
        engine.UpdateFace(a);
        assertEquals(0, a.canReExtract());
        // Extraction fails on the flat face and leaves its feature null.
        assertNotEquals(0, engine.ExtractFeature(flat));
        assertNull(flat.getFeature());
        // The 50x50 frame cannot contain the face at x 110, so Process returns nonzero.
        assertNotEquals(0, engine.Process(new Frame(50, 50).mat(), other, (byte) 1));
    }

    @Test
    public void headPoseFollowsTheBrighterSideAndABetterPoseAllowsReExtraction() {
        startImageEngine(ParamIQA.IQA_HEADPOSE);
        // The 80x80 frame has a 40px square at (20,20) whose right half, columns 40 to 59, is
        // raised to 250; the yaw, pose[0], comes out positive, toward the brighter side.
        Face right = only(engine.detectImage(new Frame(80, 80).square(20, 20, 40, 0).fill(40, 20, 20, 40, 250).mat()));
        engine.UpdateFace(right);
        assertTrue(right.getPose()[0] > 0);
        assertEquals(1, right.isGoodHeadPose());

        assertEquals(0, engine.ExtractFeature(right));
        // Flag 0 reprocesses the same face on an evenly lit frame; the better IQA that follows
        // lets the face be extracted again.
        assertEquals(0, engine.Process(new Frame(80, 80).square(20, 20, 40, 0).mat(), right, (byte) 0));
        engine.UpdateFace(right);
        assertTrue(right.getIQA() > 0.99f);
        assertEquals(1, right.canReExtract());
    }

    @Test
    public void detectsAndTracksFacesInVideo() {
        engine.createVideoEngin(new ParamEngine());
        CMat first = new Frame(200, 100).square(20, 20, 30, 0).square(120, 20, 30, 0).mat();
        // The first detectVideo on a frame finds both squares.
        assertEquals(2, engine.detectVideo(first).size());
        // A second detectVideo right after returns null rather than an empty list.
        assertNull(engine.detectVideo(first));
        List<Face> tracked = engine.Track(first);
        int a = at(tracked, 20).getTrackid(), b = at(tracked, 120).getTrackid();
        assertNotEquals(a, b);

        // Squares moved by a few pixels keep their track ids.
        tracked = engine.Track(new Frame(200, 100).square(23, 22, 30, 0).square(117, 20, 30, 0).mat());
        assertEquals(a, at(tracked, 23).getTrackid());
        assertEquals(b, at(tracked, 117).getTrackid());
        CMat third = new Frame(200, 100).square(25, 24, 30, 0).square(150, 60, 20, 0).mat();
        // On the third frame square b is gone and a new 20px square appears at (150,60); Track
        // alone returns only a until detectVideo has run, after which it also reports the newcomer
        // under a fresh id c.
        assertEquals(a, only(engine.Track(third)).getTrackid());
        assertEquals(2, engine.detectVideo(third).size());
        tracked = engine.Track(third);
        assertEquals(2, tracked.size());
        assertEquals(a, at(tracked, 25).getTrackid());
        int c = at(tracked, 150).getTrackid();
        assertTrue(c != a && c != b);

        engine.stop();
        // After stop, Track returns nothing, and it still returns nothing after ResetVideo.
        assertTrue(engine.Track(third).isEmpty());
        assertEquals(0, engine.ResetVideo(new ParamEngine()));
        assertTrue(engine.Track(third).isEmpty());
        assertEquals(0, engine.videoDestroy());
    }

    @Test
    public void keepsFaceLists() {
        engine.createImgEngin();
        List<Face> faces = engine.detectImage(new Frame(100, 50).square(10, 10, 20, 0).square(50, 10, 20, 0).mat());
        Face x = faces.get(0), y = faces.get(1);
        // addFace returns the new count and -1 when the list is full, and it accepts the same face
        // twice.
        Faces two = new Faces(2);
        assertEquals(1, two.addFace(x));
        assertEquals(2, two.addFace(y));
        assertEquals(-1, two.addFace(x));
        // Capacity 0 behaves as 20 entries here.
        Faces standard = new Faces(0);
        for (int i = 1; i <= 20; i++)
            assertEquals(i, standard.addFace(x));
        assertEquals(-1, standard.addFace(x));

        Faces list = new Faces(5);
        // copyTo carries the entries into a larger list in the same order.
        two.copyTo(list);
        assertEquals(2, list.getFaceNum());
        assertEquals(y.getTrackid(), list.getFace(1).getTrackid());

        // track ids restart, so the next detections take x's id, then y's, then a new one
        engine.ResetImage(new ParamEngine());
        CMat frame = new Frame(100, 50).square(60, 20, 20, 0).mat();
        Face movedX = only(engine.detectImage(frame));
        engine.detectImage(frame);
        Face newcomer = only(engine.detectImage(frame));
        Faces update = new Faces(2);
        update.addFace(movedX);
        update.addFace(newcomer);
        // mergeTo updates the entry with a matching track id (x's box now starts at 60), leaves y
        // unchanged with its y of 10, and appends the newcomer.
        update.mergeTo(list);
        assertEquals(3, list.getFaceNum());
        assertEquals(x.getTrackid(), list.getFace(0).getTrackid());
        assertEquals(60, list.getFace(0).getBox().x, 0);
        assertEquals(10, list.getFace(1).getBox().y, 0);
        assertEquals(newcomer.getTrackid(), list.getFace(2).getTrackid());
    }
}
