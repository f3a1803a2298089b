/*
 * Tests FileStore's survey saving and reading. A long XML survey with non-ASCII text must come
 * back identical. A save that cannot create its temporary file must throw StorageException and
 * write the failure, with its cause, to that profile's audit log.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.storage.FileUtils;
import errors.StorageException;

@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {

    /** Several read buffers long, with text outside ASCII; a fresh install stores it encrypted. */
    @Test
    public void surveyLongerThanOneReadIsSavedAndReadBackWhole() {
        // 400 questions of about 75 characters each make roughly 30,000 characters, so the reader
        // must loop; ü, ß and an escaped ampersand check that text survives the charset round
        // trip.
        StringBuilder xml = new StringBuilder("<Survey protoId=\"P100\" genVersion=\"2\">");
        for (int i = 0; i < 400; i++) {
            xml.append("<Question id=\"q").append(i).append("\" type=\"text\" answer=\"Grüße &amp; 100%\">Note?</Question>");
        }
        xml.append("</Survey>");
        FileStore.saveSurvey("p1", "s1", xml.toString());
        assertEquals(xml.toString(), FileStore.readSurvey("p1", "s1"));
    }

    @Test
    public void surveyThatCannotBeWrittenIsLoggedWithItsCause() throws Exception {
        File surveys = new File(FileUtils.getExternalDir(), MobiAuditBaseApplication.getStorageRoot() + "p2/Surveys");
        // A plain file named Surveys makes creating s1.txt.tmp inside it fail with "Not a
        // directory", which the log check below expects.
        assertTrue(surveys.getParentFile().mkdirs() && surveys.createNewFile()); // a file where the folder belongs
        try {
            FileStore.saveSurvey("p2", "s1", "<Survey/>");
            fail("saved");
        } catch (StorageException e) {
            // The log is read back per profile; the expected entry carries the FILEWRITE tag
            // between tabs and the exception chain down to the FileNotFoundException for the
            // temporary file.
            String log = AuditLog.readLog("p2");
            assertTrue(log, log.contains("\tFILEWRITE\t"));
            assertTrue(log, log.contains(" E S: errors.StorageException: Exception caught\nCaused by: java.io.FileNotFoundException: "));
            assertTrue(log, log.contains("s1.txt.tmp (Not a directory)"));
        }
    }
}
