package cc.alnerex.ui.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cc.alnerex.push.LinkService;
import cc.alnerex.stubs.apiserver.ApiServer;
import cc.alnerex.util.DiagnosticsUploader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Upload logs in settings zips the app's log files and sends them as feedback, as CallServiceThread does. */
@RunWith(RobolectricTestRunner.class)
public class UploadLogsTest {
    @Test
    public void uploadLogsSucceedsWithTheAppsOwnLogFile() throws Exception {
        ApiServer api = new ApiServer(0, null);
        api.start(0);
        System.setProperty("alnerex.server", "127.0.0.1:" + api.port());
        try {
            // the link service loads the app's logging set-up first thing
            Robolectric.buildService(LinkService.class).create();
            String archive = DiagnosticsUploader.zipServiceLogs();
            assertNotNull(archive);
            assertTrue(DiagnosticsUploader.uploadLog(new File(archive), null, DiagnosticsUploader.buildFeedbackParams(1, 1, 0)));
        } finally {
            api.stop();
        }
    }
}
