/*
 * Declares an abstract BaseAdapter subtype with no members of its own.
 */
package app.inbox.adapter;

import android.widget.BaseAdapter;

public abstract class InboxAdapter extends BaseAdapter
{
}
