package de.daltalix.starter;

import java.io.IOException;
import java.util.jar.Manifest;

public class VersionHelper {
	
	private static Manifest getManifest() throws IOException {
        return new Manifest(VersionHelper.class.getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF"));
	}
	
	/**
	 * Reads Implementation-Version from the first MANIFEST.MF the class loader finds. Returns
	 * "unbekannt" when it is absent or unreadable.
	 */
	public static String getVersion() {
		try {
			String value = getManifest().getMainAttributes().getValue("Implementation-Version");
			if(value != null) {
				return value;
			} else {
				return "unbekannt";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "unbekannt";
		}
	}
}
