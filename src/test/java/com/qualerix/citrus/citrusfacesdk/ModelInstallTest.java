/*
 * Checks how Init installs the bundled model into the app's files folder: false selects Citrus-CPU
 * and true Citrus-NPU, each with a v.json and a BlackCat config. The first test shows that Init
 * overwrites featLen and that createImgEngin returns 0 after Destroy but nonzero after Init. The
 * second shows that an installed folder is replaced only when its v.json records an older version,
 * and that a failed copy is installed again by the next Init.
 */
package com.qualerix.citrus.citrusfacesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelInstallTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initInstallsTheBundledModelAndStartsTheEngine() {
        // Destroy is called first so the create call runs with nothing initialized.
        CitrusFaceEngine.Destroy();
        assertEquals(0, new CitrusFaceEngine().createImgEngin());

        // Setting 512 first shows that Init replaces featLen with the model's value, 256.
        CitrusFaceEngine.featLen = 512;
        assertEquals(0, CitrusFaceEngine.Init(context, false));
        File cpu = new File(context.getFilesDir(), "Citrus-CPU");
        assertTrue(new File(cpu, "v.json").isFile());
        assertTrue(new File(cpu, "BlackCat/cfg-cpu.yml").isFile());
        assertEquals(256, CitrusFaceEngine.featLen);
        assertNotEquals(0, new CitrusFaceEngine().createImgEngin());

        assertEquals(0, CitrusFaceEngine.Init(context, true));
        assertTrue(new File(context.getFilesDir(), "Citrus-NPU/BlackCat/cfg-s905d3.yml").isFile());
    }

    @Test
    public void onlyAnOlderInstalledModelIsReplaced() throws Exception {
        // updateModel returns the installed folder; deleting its cfg shows whether a later Init
        // rewrites the folder.
        File dir = new File(CitrusFaceEngine.updateModel(context, false));
        File cfg = new File(dir, "BlackCat/cfg-cpu.yml");
        assertTrue(cfg.delete());

        // same version: the installed folder stays as it is, and the engine finds no cfg
        assertNotEquals(0, CitrusFaceEngine.Init(context, false));
        assertFalse(cfg.exists());

        // Recording version 0.9 makes the installed copy older than the bundle, so Init reinstalls
        // it and the cfg returns.
        try (FileWriter w = new FileWriter(new File(dir, "v.json"))) {
            w.write("{\"Version\": 0.9}");
        }
        assertEquals(0, CitrusFaceEngine.Init(context, false));
        assertTrue(cfg.isFile());

        // a failed copy leaves no v.json behind, so the next Init installs again
        File blocker = new File(context.getFilesDir(), "Citrus-NPU/BlackCat");
        // A plain file named BlackCat sits where the NPU install needs a folder, so the copy fails
        // until the file is removed.
        assertTrue(blocker.getParentFile().mkdirs() && blocker.createNewFile());
        assertNotEquals(0, CitrusFaceEngine.Init(context, true));
        assertTrue(blocker.delete());
        assertEquals(0, CitrusFaceEngine.Init(context, true));
    }
}
