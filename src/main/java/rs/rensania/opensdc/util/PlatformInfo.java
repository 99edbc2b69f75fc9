/*
 * Bundles operating-system and JVM details into objects exposed only through getters. The objects
 * are built by static get factories, since both constructors are private. System fields come from
 * the OS_2 constant of OS, and JVM fields from commons-lang3 SystemUtils.
 */
package rs.rensania.opensdc.util;

import org.apache.commons.lang3.SystemUtils;

/**
 * Contains basic information about the system and the JVM
 *
 */
public class PlatformInfo {
	private final String os;
	private final String name;
	private String version;
	private final String arch;
	private final JVMInfo jvm;
	
	private PlatformInfo(String os, String name, String version, String arch, final JVMInfo jvmInfo) {
		this.os = os;
		this.name = name;
		this.version = version;
		this.arch = arch;
		this.jvm = jvmInfo;
	}
	
	public String getOs() {
		return os;
	}
	
	public String getName() {
		return name;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getArch() {
		return arch;
	}
	
	public JVMInfo getJvm() {
		return jvm;
	}
	
	/**
	 * Builds a new instance on every call, and nothing is cached here.
	 */
	public static PlatformInfo get() {
		final OS os = OS.OS_2;
		
		return new PlatformInfo(
				os.getName(), 
				os.getPlatformName(), 
				os.getVersion(), 
				os.getArch(), 
				JVMInfo.get());
	}
	
	/**
	 * Contains relevant information related to the JVM.
	 */
	public static class JVMInfo {
		private String version;
		private String name;
		private String vendor;
		
		private JVMInfo(String version, String vm, String vendor) {
			this.version = version;
			this.name = vm;
			this.vendor = vendor;
		}
		
		public String getVendor() {
			return vendor;
		}
		
		public String getVersion() {
			return version;
		}
		
		public String getName() {
			return name;
		}
		
		/**
		 * SystemUtils reads the java.version, java.vm.name and java.vm.vendor system properties
		 * when its class loads. Any of them can be null if the property cannot be read.
		 */
		public static JVMInfo get() {
			return new JVMInfo(
					SystemUtils.JAVA_VERSION, 
					SystemUtils.JAVA_VM_NAME, 
					SystemUtils.JAVA_VM_VENDOR);
		}
	}
}
