/*
 * Checks RenraTiaUnityInterface.__thalesHack. When a main expansion file exists under
 * thales/content on mounted external storage, the method stores its canonical path in the static
 * thalesOBBPath and hands it to the engine through nativeFile. When no file is there, it does
 * neither.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renratia.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenraTiaUnityInterfaceTest {
    @Before
    public void startUnityScreen() {
        Host.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.track(Robolectric.buildActivity(RenraTiaUnityPlayerActivity.class)).setup();
        // The static path is reset after setup, so each test starts from null.
        RenraTiaUnityInterface.thalesOBBPath = null;
    }

    /**
     * Only the nativeFile calls from the engine log, oldest first.
     */
    private static List<String> nativeFiles() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith("nativeFile(")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    @Test
    public void handsTheThalesExpansionFileToTheEngine() throws Exception {
        File obb = new File(Environment.getExternalStorageDirectory(), "thales/content/main.1.com.renratia.obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        RenraTiaUnityInterface.__thalesHack();
        // The path is compared in canonical form, as the method stores it.
        assertEquals(obb.getCanonicalPath(), RenraTiaUnityInterface.thalesOBBPath);
        assertEquals(List.of("nativeFile(" + obb.getCanonicalPath() + ")"), nativeFiles());
    }

    @Test
    public void handsNothingWithoutAThalesExpansionFile() {
        RenraTiaUnityInterface.__thalesHack();
        assertNull(RenraTiaUnityInterface.thalesOBBPath);
        assertEquals(List.of(), nativeFiles());
    }
}
