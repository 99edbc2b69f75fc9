/*
 * Holds two report switches, reports off and UI on by default, exposed only through getters.
 */
package rs.rensania.opensdc.model.params;

public class ReportParams {

    private boolean enableReports = false;
    private boolean enableUI = true;

    public boolean isEnableReports() {
        return enableReports;
    }

    public boolean isEnableUI() {
        return enableUI;
    }
}
