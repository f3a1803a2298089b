/*
 * Read-only column description with only getters and no constructor or setters, so its fields are
 * filled from outside by reflection.
 */
package com.cylara.mobiaudit.sql;


/**
 * A column of a dataset resource: its server id, name and SQL type.
 */
public class RawDataSetColumn {

    private long id;
    private String name;
    private String type;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
