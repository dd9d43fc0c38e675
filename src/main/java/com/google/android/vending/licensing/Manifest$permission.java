/*
 * Holds the package-scoped C2D_MESSAGE permission name as a single string constant.
 */
package com.google.android.vending.licensing;

public final class Manifest$permission {
	public static final String C2D_MESSAGE="com.belberex.bebops.permission.C2D_MESSAGE";
}
