package rs.rensania.opensdc.util;

import org.apache.commons.lang3.SystemUtils;

/**
 * Operating system family; {@link #OS_2} is the one the program runs on.
 */
public enum OS {
	Windows, Mac, Linux, Other;

	public static final OS OS_2 = SystemUtils.IS_OS_WINDOWS ? Windows
			: SystemUtils.IS_OS_MAC ? Mac : SystemUtils.IS_OS_LINUX ? Linux : Other;

	public boolean isWindows() {
		return this == Windows;
	}

	public String getName() {
		return name();
	}

	public String getPlatformName() {
		return SystemUtils.OS_NAME;
	}

	public String getVersion() {
		return SystemUtils.OS_VERSION;
	}

	public String getArch() {
		return SystemUtils.OS_ARCH;
	}
}
