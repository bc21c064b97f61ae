/*
 * Declares the app's JPush message permission name as a string constant.
 */
package com.evtevan.www;

public final class Manifest
{

	public static final class permission
	{
		public static final String JPUSH_MESSAGE = "com.evtevan.www.permission.JPUSH_MESSAGE";
	}
}
