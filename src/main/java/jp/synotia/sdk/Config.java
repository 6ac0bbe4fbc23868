package jp.synotia.sdk;

/**
 * Settings shared by the SDK's classes.
 */
final class Config {
	/** Debug logs of the SDK */
	static final boolean DEBUG = BuildConfig.DEBUG;
}
