/*
 * One-method callback that the background tasks here call when finished.
 */
package net.parentlink.common;

public interface PLCallback<A, B>
{
	void onPostExecute(B result);
}
