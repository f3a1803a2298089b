/*
 * Records a debug-only trace of session events in a static in-memory buffer shared across the app,
 * and appends it to a sessions.txt file. startSession creates the buffer and sets the clocks.
 * logEvent adds records only in debug mode once a buffer exists. flushSession puts a header in
 * front of the events, writes them, and starts an empty buffer while keeping sessionStart.
 */
package com.cylara.mobiaudit.model;

import app.storage.FileUtils;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

public class SessionLog {
    private static long sessionStart;
    private static long lastEventTime;
    private static StringBuilder buffer;

    /*
     * Logs a single event with the time elapsed since the previous one.
     */
    public static void logEvent(String event, String data) {
        // A record is the event name followed directly by the milliseconds since the previous
        // event, then a unit separator and data if data is not empty, and a record separator at
        // the end. Example: event "X" logged 250 ms after the last one with empty data yields
        // "X250" and the separator.
        if (!MobiAuditBaseApplication.debugMode)
            return;
        // Null until startSession runs, so earlier events are dropped.
        if (SessionLog.buffer == null)
            return;

        long now = System.currentTimeMillis();

        SessionLog.buffer.append(event);
        SessionLog.buffer.append(Long.toString(now - lastEventTime));

        if (!"".equals(data)) {
            SessionLog.buffer.append('\u001f');
            SessionLog.buffer.append(data);
        }

        SessionLog.buffer.append('\u001e');
        lastEventTime = now;
   }

    /*
 * Saves session events into file.
 */
    public static void flushSession(String folder, String subFolder) {
    	// The header holds the start and end in whole seconds, joined by group separators,
    	// followed by the same two times in milliseconds.
    	long sessionEnd = System.currentTimeMillis();
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append('\u001c');
    	sb.append(Long.toString(sessionStart / 1000));
    	sb.append('\u001d');
    	sb.append(Long.toString(sessionEnd / 1000));
    	sb.append('\u001d');
    	sb.append("A0");
    	sb.append('\u001f');
    	sb.append(Long.toString(sessionStart));
    	sb.append('\u001f');
    	sb.append(Long.toString(sessionEnd));
    	sb.append('\u001e');
    	// Inserted at index 0 so that the header precedes the buffered events.
    	buffer.insert(0, sb);
    	
    	FileUtils.writeFileText
			(MobiAuditBaseApplication.getStorageRoot() + folder + "/" + subFolder + "/sessions.txt"
			,buffer.toString(), true);
 
    	// initiate a new buffer
    	buffer = new StringBuilder();
    }
   

    /**
     * Any events not yet flushed are discarded.
     */
    public static void startSession() {
    	buffer = new StringBuilder();
    	sessionStart = System.currentTimeMillis();
        lastEventTime = sessionStart;
    }
}
