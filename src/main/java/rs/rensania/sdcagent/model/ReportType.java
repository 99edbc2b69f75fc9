/*
 * Maps report kinds to integer codes, Daily to 0 and Periodic to 1. Jackson writes the code and
 * reads either the name or the code.
 */
package rs.rensania.sdcagent.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ReportType {
    Daily(0),
    Periodic(1);

    private int val;

    ReportType(int val) {
        this.val = val;
    }
    ReportType() {

    }

    /**
     * Jackson serializes each constant as this number, for example Periodic as 1.
     */
    @JsonValue
    public int getVal() {
        return val;
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static ReportType of(@JsonProperty("reportType") String name) throws IllegalArgumentException {
        for (ReportType type : ReportType.values()) {
            if (type.name().equalsIgnoreCase(name))
                return type;
        }
        for (ReportType type : ReportType.values()) {
            if (type.val == Integer.parseInt(name))
                return type;
        }
        throw new IllegalArgumentException("Unallowed value for 'reportType'");
    }
}
