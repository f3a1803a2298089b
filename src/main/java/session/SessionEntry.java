/*
 * One entry of the company list, filled in by Gson. It has no setters, so its fields are set only
 * by deserialisation.
 */
package session;

import java.util.ArrayList;
import java.util.List;

/** One company (MSP) of a portal account, as listed by the msplist service. */
public class SessionEntry {
    private String url;
    private String mspName;
    private String mspEmail;
    private String mspPhone;
    private String mspId;

    public String getUrl() {
        return url;
    }

    public String getMspName() {
        return mspName;
    }

    public String getMspEmail() {
        return mspEmail;
    }

    public String getMspPhone() {
        return mspPhone;
    }

    public String getMspId() {
        return mspId;
    }

    /**
     * Keeps the input order and any null urls, so two entries give a list of their two urls. A
     * null list throws.
     */
    public static List<String> extractUrls(List<SessionEntry> entries) {
        List<String> urls = new ArrayList<String>();
        for (SessionEntry entry : entries) {
            urls.add(entry.getUrl());
        }
        return urls;
    }
}
