/*
 * Launches the map screen against the test server and checks that the application is AuMenuApp,
 * that it keeps the screen as mainView, and that nothing logged under HYPERD starts with
 * "Exception : ".
 */
package com.syrolix.aumenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends ServerTestSupport {

    @Test
    public void launcherStartsMapScreenWithoutError() throws Exception {
        MapScreen screen = launchMapScreen().get();
        assertTrue(screen.getApplication() instanceof AuMenuApp);
        assertEquals(screen, app.mainView);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HYPERD")) {
            assertTrue(item.msg, !item.msg.startsWith("Exception : "));
        }
    }
}
