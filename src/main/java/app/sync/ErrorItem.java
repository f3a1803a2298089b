/*
 * Pairs the text shown for one sync error with its exception, which may be null; toString returns
 * only the text.
 */
package app.sync;

/**
 * One error of a sync run. toString() is the text shown in the error dialog; the error itself is
 * behind the dialog's "more" link.
 */
public class ErrorItem
{
	private String message;
	private Exception error;

	public ErrorItem(String message, Exception error)
	{
		this.message = message;
		this.error = error;
	}

	public Exception getError()
	{
		return error;
	}

	@Override
	public String toString()
	{
		return message;
	}
}
