/*
 * Holds the app's MIPUSH_RECEIVE permission name as a constant string.
 */
package com.calvaro.hzyc.appstore.emember;

public final class Manifest {
    public final static class permission {
	public final static String MIPUSH_RECEIVE = "com.calvaro.hzyc.appstore.emember.permission.MIPUSH_RECEIVE";
    }
}
