/*
 * Plain field holder for deserializing the nested answer; either level stays null when the JSON
 * omits it.
 */
package com.cylara.mobiaudit.opportunities.dao;

import java.util.ArrayList;


/**
 * The getDataSet.asp answer: {"dataset":{"data":[rows]}}.
 */
public class DataSetJSON {

    public DataSet dataset;

    public static class DataSet {
        public ArrayList<MailboxRow> data;
    }
}
