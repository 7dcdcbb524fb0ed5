package de.daltalix.starter;

public class VersionHelper {
	
	/**
	 * Reads Implementation-Version from the manifest of the starter's own jar. Returns
	 * "unbekannt" when it is absent.
	 */
	public static String getVersion() {
		String value = VersionHelper.class.getPackage().getImplementationVersion();
		if(value != null) {
			return value;
		} else {
			return "unbekannt";
		}
	}
}
