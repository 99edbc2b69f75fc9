/*
 * Holds feature flags, supported QR module sizes and fonts for an EscPosProtocol implementation,
 * built through a Builder whose defaults claim full support. Callers override only what a device
 * lacks. For example, builder().withCutterSupport(false).build() gives every flag true except
 * cutter, module sizes 1 to 5, and fonts A and B.
 */
package rs.rensania.sdcagent.printer.impl.escpos;

import com.github.anastaciocintra.escpos.PrintModeStyle.FontName;

/**
 * Describes capabilities of {@link EscPosProtocol} implementation
 *
 */
public class EscPosCapabilities {
	private boolean barCodeSupport;
	private boolean qrCodeSupport;
	private boolean imageSupport;
	private boolean cutterSupport;
	private boolean drawerSupport;
	private int[] qrCodeModuleSize;
	private FontName[] fonts;

	private EscPosCapabilities(Builder builder) {
		barCodeSupport = builder.barCodeSupport;
		qrCodeSupport = builder.qrCodeSupport;
		imageSupport = builder.imageSupport;
		cutterSupport = builder.cutterSupport;
		drawerSupport = builder.drawerSupport;
		// Arrays are kept by reference, not copied, so the builder, each object built from it and
		// getter callers share the same instances.
		qrCodeModuleSize = builder.qrCodeModuleSize;
		fonts = builder.fonts;
	}

	public boolean isBarCodeSupport() {
		return barCodeSupport;
	}

	public boolean isQrCodeSupport() {
		return qrCodeSupport;
	}

	public boolean isImageSupport() {
		return imageSupport;
	}

	public boolean isCutterSupport() {
		return cutterSupport;
	}

	public boolean isDrawerSupport() {
		return drawerSupport;
	}

	public int[] getQrCodeModuleSize() {
		return qrCodeModuleSize;
	}

	public FontName[] getFonts() {
		return fonts;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private boolean barCodeSupport;
		private boolean qrCodeSupport;
		private boolean imageSupport;
		private boolean cutterSupport;
		private boolean drawerSupport;
		private int[] qrCodeModuleSize;
		private FontName[] fonts;

		/**
		 * Every feature defaults to supported, so omitting a with-call means the device has it.
		 */
		private Builder() {
			barCodeSupport = true;
			qrCodeSupport = true;
			imageSupport = true;
			cutterSupport = true;
			drawerSupport = true;
			qrCodeModuleSize = new int[] { 1, 2, 3, 4, 5 };
			fonts = new FontName[] { FontName.Font_A_Default, FontName.Font_B };
		}

		public Builder withBarCodeSupport(boolean barCodeSupport) {
			this.barCodeSupport = barCodeSupport;
			return this;
		}

		public Builder withQrCodeSupport(boolean qrCodeSupport) {
			this.qrCodeSupport = qrCodeSupport;
			return this;
		}

		public Builder withImageSupport(boolean imageSupport) {
			this.imageSupport = imageSupport;
			return this;
		}

		public Builder withCutterSupport(boolean cutterSupport) {
			this.cutterSupport = cutterSupport;
			return this;
		}

		public Builder withDrawerSupport(boolean drawerSupport) {
			this.drawerSupport = drawerSupport;
			return this;
		}

		/**
		 * A null argument is accepted without checks and later returned as null by the getter.
		 */
		public Builder withQrCodeModuleSize(int[] qrCodeModuleSize) {
			this.qrCodeModuleSize = qrCodeModuleSize;
			return this;
		}

		public Builder withFonts(FontName[] fonts) {
			this.fonts = fonts;
			return this;
		}

		public EscPosCapabilities build() {
			return new EscPosCapabilities(this);
		}
	}
}
