package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {

    /** Several read buffers long, with text outside ASCII; a fresh install stores it encrypted. */
    @Test
    public void surveyLongerThanOneReadIsSavedAndReadBackWhole() {
        StringBuilder xml = new StringBuilder("<Survey protoId=\"P100\" genVersion=\"2\">");
        for (int i = 0; i < 400; i++) {
            xml.append("<Question id=\"q").append(i).append("\" type=\"text\" answer=\"Grüße &amp; 100%\">Note?</Question>");
        }
        xml.append("</Survey>");
        FileStore.saveSurvey("p1", "s1", xml.toString());
        assertEquals(xml.toString(), FileStore.readSurvey("p1", "s1"));
    }
}
