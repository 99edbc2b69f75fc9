/*
 * Holds QR code rendering settings: a module size chosen from six fixed values, defaulting to 3,
 * and an error correction level with no default, so it reads as null unless set.
 */
package rs.rensania.opensdc.model.params;

public class QRCodeParams {

    private ModuleSize moduleSize = ModuleSize._3;
    private ErrorCorrectionLevel errorCorrectionLevel;

    public ModuleSize getModuleSize() { return this.moduleSize; }

    public ErrorCorrectionLevel getErrorCorrectionLevel() {
        return this.errorCorrectionLevel;
    }

    public enum ModuleSize {
        _1(1),
        _2(2),
        _3(3),
        _4(4),
        _5(5),
        _6(6);

        private int value;

        ModuleSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ErrorCorrectionLevel {
        H,
        L,
        M,
        Q
    }
}
