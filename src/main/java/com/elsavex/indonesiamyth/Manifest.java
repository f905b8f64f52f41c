/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.elsavex.indonesiamyth;

public final class Manifest 
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.elsavex.indonesiamyth.permission.C2D_MESSAGE";
	}
}
