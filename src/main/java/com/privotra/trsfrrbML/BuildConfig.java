package com.privotra.trsfrrbML;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

	public static final String BUILD_TYPE = "release";
	public static final String APPLICATION_ID = "com.privotra.trsfrrbML";
	public static final String VERSION_NAME = "1.3";
	public static final int VERSION_CODE = 20;
	public static final boolean DEBUG = false;

}
