/*
 * Presents one string as a one-row cursor with a single column named "value", for code that
 * expects a Cursor.
 */
package com.cylara.mobiaudit.quotas;

import android.database.AbstractCursor;

public class SingleValueCursor extends AbstractCursor
{
    private String value;

    public SingleValueCursor(String val)
    {
        this.value = val;
    }

    @Override
    public void close()
    {
        // After close, getString returns null.
        value = null;
        super.close();
    }

    @Override
    public String[] getColumnNames()
    {
        return new String[] { "value" };
    }

    @Override
    public int getCount()
    {
        return 1;
    }

    @Override
    public double getDouble(int column)
    {
        // The numeric getters ignore the stored string and return 0 for any column.
        return 0;
    }

    @Override
    public float getFloat(int column)
    {
        return 0;
    }

    @Override
    public int getInt(int column)
    {
        return 0;
    }

    @Override
    public long getLong(int column)
    {
        return 0;
    }

    @Override
    public short getShort(int column)
    {
        return 0;
    }

    @Override
    public String getString(int column)
    {
        return value;
    }

    @Override
    public boolean isNull(int column)
    {
        // Reports non-null for every column, even when the wrapped string is null.
        return false;
    }

}
