/*
 * Deserialises the company-list answer with Gson and makes sure the entry list is never null.
 */
package session;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Reads the msplist answer, JSON of the form
 * {@code {"identityAlias": "…", "msps": [{"url", "mspName", "mspEmail", "mspPhone", "mspId"}, …]}}.
 */
public class SessionParser {
    private String identityAlias;
    private ArrayList<SessionEntry> msps;

    public static SessionParser parse(String json) {
        SessionParser parser = new Gson().fromJson(json, SessionParser.class);
        // An answer without msps leaves that field null. An empty list is put in so callers can
        // iterate without a check. identityAlias may still be null.
        if (parser.msps == null) {
            parser.msps = new ArrayList<SessionEntry>();
        }
        return parser;
    }

    public ArrayList<SessionEntry> getEntries() {
        return msps;
    }

    public String getIdentityAlias() {
        return identityAlias;
    }
}
