/*
 * Hands out one shared Runnable whose run does nothing.
 */
package com.telravia.vitex.client.desktop;

public class Runnables
{
	private static final Runnable empty = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	public static Runnable emptyRunnable()
	{
		return empty;
	}
}
