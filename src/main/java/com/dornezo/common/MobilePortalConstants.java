/*
 * Holds string constants shared across the app: preference keys and the names of configuration
 * settings.
 */
package com.dornezo.common;

public class MobilePortalConstants {
	
	/**
	 * The activity reads and writes YC_SERVER_URL and YC_SERVER_BACKUP_URL, filling them from the
	 * settings named by the *_CONFIG_NAME constants when they are empty.
	 */
	public static final String YC_SERVER_URL = "YCServerURL";
	
	public static final String YC_SERVER_BACKUP_URL = "YCServerBackUpURL";
	
	public static final String AUTH_INFO_FROM_THRID = "AUTH_INFO_FROM_THRID";
	
	/**
	 * YC服务器URL配置名称
	 */
	public static final String YC_SERVER_URL_CONFIG_NAME = "ycmobileserver-url";
	
	/**
	 * 热升级内容URL配置名称
	 */
	public static final String YCRESOURCESMANIFEST_URL = "ycresourcesmanifest-url";
	
	/**
	 * Mobile App全量升级检查URL
	 */
	public static final String YCNATIVEVERSION_URL = "ycnativeversion-url";
	
	/**
	 * YC备用服务器URL配置名称
	 */
	public static final String YC_SERVER_BACKUP_URL_CONFIG_NAME = "ycmobileserver-backup-url";
}
