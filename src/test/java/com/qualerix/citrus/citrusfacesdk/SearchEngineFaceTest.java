/*
 * Exercises SearchEngineFace as a gallery of named features taken from CitrusFaceEngine. Entries
 * go in as a Face or as a raw Feat, BuildIndex makes them searchable, and Search returns up to k
 * name and similarity pairs, highest first. Reset sets the feature length and the number of
 * entries the gallery takes, and Save and Load round-trip the gallery through a file. The @Before
 * step runs Init and creates the image engine that the face helper uses.
 */
package com.qualerix.citrus.citrusfacesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchEngineFaceTest {
    private final CitrusFaceEngine engine = new CitrusFaceEngine();
    private final SearchEngineFace gallery = new SearchEngineFace();

    @Before
    public void init() {
        CitrusFaceEngine.Init(RuntimeEnvironment.getApplication(), false);
        engine.createImgEngin();
    }

    /** The face drawn at x with the pattern, its feature extracted. */
    private Face face(int x, int pattern) {
        // Every face is a 40px square at y 10 in a 100x60 frame, so gallery faces (x 5) and probes
        // (x 50) differ only in position while the pattern sets their identity.
        Face face = FaceEngineTest.only(engine.detectImage(new Frame(100, 60).square(x, 10, 40, pattern).mat()));
        engine.ExtractFeature(face);
        return face;
    }

    @Test
    public void searchesAGalleryOfNamedFaces() {
        assertEquals(0, gallery.Add(face(5, 1), "alice"));
        // AddWithFeat takes a raw feature, here the pattern-2 face's, without a Face.
        assertEquals(0, gallery.AddWithFeat(face(5, 2).getFeature(), "bob"));
        assertEquals(0, gallery.BuildIndex());
        // The limit 5 exceeds the two entries, so both come back, with the matching pattern first.
        List<Pair<String, Float>> found = gallery.Search(face(50, 1), 5, 0);
        assertEquals(2, found.size());
        assertEquals("alice", found.get(0).first);
        assertTrue(found.get(0).second > found.get(1).second);
        assertEquals(1, gallery.Search(face(50, 1), 1, 0).size());
    }

    @Test
    public void searchSeesOnlyTheEntriesOfTheLastBuild() {
        gallery.Add(face(5, 1), "alice");
        gallery.BuildIndex();
        gallery.Add(face(5, 2), "bob");
        // bob was added after the last build, so only alice is found until the index is rebuilt.
        assertEquals(1, gallery.Search(face(50, 2), 5, 0).size());
        gallery.BuildIndex();
        assertEquals("bob", gallery.Search(face(50, 2), 5, 0).get(0).first);
    }

    @Test
    public void refusesWhatItCannotHold() {
        Face flat = face(5, 0);
        // The flat face has no feature, so Add fails, and a 10-float Feat is refused because its
        // length is not featLen.
        assertNotEquals(0, gallery.Add(flat, "flat"));
        Feat shorter = new Feat();
        shorter.feature = new float[10];
        assertNotEquals(0, gallery.AddWithFeat(shorter, "short"));
        assertNotEquals(0, gallery.Reset(0, 1, 0));
        // A length of 0 is refused; Reset(featLen, 1, 0) gives a gallery that takes one entry and
        // refuses the second.
        assertEquals(0, gallery.Reset(CitrusFaceEngine.featLen, 1, 0));
        assertEquals(0, gallery.Add(face(5, 1), "alice"));
        assertNotEquals(0, gallery.Add(face(5, 2), "bob"));
        gallery.BuildIndex();
        // A probe without a feature finds nothing.
        assertTrue(gallery.Search(flat, 5, 0).isEmpty());
    }

    @Test
    public void savesAndLoadsTheGallery() throws Exception {
        gallery.Add(face(5, 1), "alice");
        gallery.Add(face(5, 2), "bob");
        String path = File.createTempFile("gallery", ".bin").getPath();
        // The gallery is saved without a BuildIndex, yet the loaded copy answers Search straight
        // away.
        assertEquals(0, gallery.Save(path));
        SearchEngineFace loaded = new SearchEngineFace();
        assertEquals(0, loaded.Load(path));
        assertEquals("bob", loaded.Search(face(50, 2), 1, 0).get(0).first);
        assertNotEquals(0, loaded.Load(path + ".missing"));
    }
}
