package jp.synotia.sdk;

/**
 * AndroidManifest.xmlに渡すパラメータクラス
 */
public final class Manifest {
	
	/**
	 * 独自定義PERMISSION
	 *
	 */
	public static final class permission {
	    /** パッケージ名 */
		private final static String PACKAGE_NAME = "com.galnetra.srwxomg";
		/** NOAH GCM PUSH通知用独自定義PERMISSION */
        public static final String C2D_MESSAGE=PACKAGE_NAME+".permission.C2D_MESSAGE";
	}
}
