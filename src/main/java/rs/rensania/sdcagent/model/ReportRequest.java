/*
 * Holds the parameters of a report request: its type, whether to close the day, whether to print,
 * and an optional date range. closeDay defaults to false and print to true.
 */
package rs.rensania.sdcagent.model;

import java.time.LocalDate;

public class ReportRequest {

    private ReportType reportType;

    private boolean closeDay;

    private boolean print = true;

    private LocalDate startDate;

    private LocalDate endDate;

    public ReportRequest() {
        closeDay = false;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public boolean isCloseDay() {
        return closeDay;
    }

    public boolean isPrint() {
        return print;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }
}
