/*
 * Exposes one permission name string as a constant in a nested permission class.
 */
package com.galnetra.srwxomg;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.co.sega.sgn.heaven.permission.C2D_MESSAGE";
	}
}
