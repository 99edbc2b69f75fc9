/*
 * Carries a report and a logo image for printing. Instances are created only through the nested
 * builder, which sets each part and copies both values into a new instance on build. Neither part
 * is checked, so an unset one stays null.
 */
package rs.rensania.sdcagent.printer;

import java.awt.image.BufferedImage;

import rs.rensania.opensdc.model.report.Report;

public class ReportPrintRequest {

    private Report report;

    private BufferedImage logo;

    public Report getReport() {
        return report;
    }

    public BufferedImage getLogo() {
        return logo;
    }

    private ReportPrintRequest(final Builder builder) {
        report = builder.report;
        logo = builder.logo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Report report;
        private BufferedImage logo;

        private Builder() {
        }

        public Builder withReport(final Report report) {
            this.report = report;
            return this;
        }

        public Builder withLogo(BufferedImage logo) {
            this.logo = logo;
            return this;
        }

        /**
         * Each call returns a new request built from the builder's current values.
         */
        public ReportPrintRequest build() {
            return new ReportPrintRequest(this);
        }
    }
}
