/*
 * Describes one inbox resource with its download location, content type and dataset columns.
 * migrate must run after loading and before getColumns, since copying a null list throws.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.sql.RawDataSetColumn;

import java.util.ArrayList;


/**
 * A downloadable resource of the inbox (a file or a dataset with its columns).
 */
public class Resource {

    private String guid;
    private String filename;
    private String downloadPath;
    private String contentType;
    private String clientID;
    private String dataSetName;
    private ArrayList<RawDataSetColumn> columns = new ArrayList<>();

    /**
     * Runs on every load: gives resources stored without columns an empty list.
     */
    public void migrate() {
        // The field initializer already covers a missing key; null only comes from an explicit
        // null in the stored JSON, which Gson writes over the initial list.
        if (columns == null) {
            columns = new ArrayList<>();
        }
    }

    /**
     * A new list on every call, so callers may remove columns from it.
     */
    public ArrayList<RawDataSetColumn> getColumns() {
        // The copy is shallow: removing entries leaves the resource intact, but changing a column
        // object changes the stored one.
        return new ArrayList<>(columns);
    }

    public String getGuid() {
        return guid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getContentType() {
        return contentType;
    }

    public String getClientID() {
        return clientID;
    }

    public String getDataSetName() {
        return dataSetName;
    }
}
