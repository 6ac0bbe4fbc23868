package jp.synotia.sdk;

/**
 * Build settings of the SDK.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
