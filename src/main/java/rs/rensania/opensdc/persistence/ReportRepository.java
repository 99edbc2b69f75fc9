/*
 * Reads reports for a date range from an embedded H2 database and turns each stored JSON text back
 * into a Report. The Builder gathers the data directory, UID and mapper, and the constructor fixes
 * the database path once. Each retrieveReports call opens its own connection, runs one query and
 * closes it.
 */
package rs.rensania.opensdc.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.rensania.opensdc.exception.ReportServiceException;
import rs.rensania.opensdc.model.report.Report;

// reads back the daily reports that ReportService stores in H2 (data/<UID>/report/db/r1)
public class ReportRepository {

    /**
     * The %s receives the resolved path; H2 keeps this database in the file db/r1.mv.db below it.
     */
    private static final String CONNECTION_STRING = "jdbc:h2:%s/db/r1";

    private final String path;
    private final ObjectMapper objectMapper;

    private ReportRepository(Builder builder) {
        // Slashes replace backslashes so that a Windows path fits in the JDBC URL; a builder field
        // left null enters the path as the text null.
        this.path = new File(builder.dataDirectory + File.separator + builder.uid + File.separator + Directory.REPORT.getPath())
                .getAbsolutePath().replace('\\', '/');
        this.objectMapper = builder.objectMapper;
    }

    public List<Report> retrieveReports(LocalDate startDate, LocalDate endDate) throws ReportServiceException {
        // Without this check H2 would create an empty database on connect, and the query would
        // fail on the missing REPORT table.
        if (!new File(path, "db/r1.mv.db").exists()) {
            return Collections.emptyList(); // no day closed yet
        }
        String sql = "SELECT DATA FROM REPORT WHERE TIME_STAMP >= ? AND TIME_STAMP < ? ORDER BY NUM";
        try (Connection connection = DriverManager.getConnection(String.format(CONNECTION_STRING, path), "sa", "");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setTimestamp(1, Timestamp.valueOf(startDate.atStartOfDay()));
            // The upper bound is midnight after endDate and is exclusive: start and end both on
            // day D select D 00:00 up to, but not including, D+1 00:00.
            statement.setTimestamp(2, Timestamp.valueOf(endDate.plusDays(1).atStartOfDay()));
            List<Report> reports = new ArrayList<>();
            try (ResultSet rset = statement.executeQuery()) {
                while (rset.next()) {
                    // One unparsable row raises IOException and fails the whole call, so no
                    // partial list is returned.
                    reports.add(objectMapper.readValue(rset.getString(1), Report.class));
                }
            }
            return reports;
        } catch (SQLException | IOException e) {
            throw new ReportServiceException("Failed to retrieve reports from database " + path, e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String dataDirectory;
        private String uid;
        private ObjectMapper objectMapper;

        private Builder() {
        }

        public Builder withDataDirectory(String dataDirectory) {
            this.dataDirectory = dataDirectory;
            return this;
        }

        public Builder withUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder withObjectMapper(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
            return this;
        }

        public ReportRepository build() {
            return new ReportRepository(this);
        }
    }
}
