/*
 * Declares only an empty nested CreateOrUpdateTask class.
 */
package net.parentlink.common.model;

public class StreamItem
{
	public static class CreateOrUpdateTask
	{
	}
}
