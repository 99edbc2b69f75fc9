/*
 * Serves the GetReport exchange command. It turns a report request into an HTTP GET call to either
 * the daily or the periodic report endpoint. It then handles the returned Report according to the
 * configured export method. Depending on that setting, the report is written into the fromSDC
 * directory as a TXT export plus a journal text file, rendered to a PNG image, or passed back
 * unchanged. Each file name carries the FileNameParams id. Write failures are only logged, so
 * processing carries on.
 */
package rs.rensania.sdcagent.exchange.impl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.util.JournalUtil;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.exchange.ExchangeCommand;
import rs.rensania.sdcagent.exchange.ExchangeCommandProcessor;
import rs.rensania.sdcagent.exchange.FileNameParams;
import rs.rensania.sdcagent.exchange.InvoiceExportMethod;
import rs.rensania.sdcagent.exchange.RequestParams;
import rs.rensania.sdcagent.model.ReportRequest;
import rs.rensania.sdcagent.model.ReportType;
import rs.rensania.sdcagent.receipt.ReceiptImageGenerator;
import rs.rensania.sdcagent.util.TxtResponseExporter;

/**
 * Registered as a Spring bean only when an AgentConfig bean exists, and tied to the request name
 * GetReport and the response name ReportResponse.
 */
@Component
@ConditionalOnBean(AgentConfig.class)
@ExchangeCommand(requestName = "GetReport", responseName = "ReportResponse")
public class GetReport implements ExchangeCommandProcessor<ReportRequest, Report> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GetReport.class);
	private AgentConfig agentConfig;
	/**
	 * Created once in the constructor and reused for every image export.
	 */
	private ReceiptImageGenerator receiptImageGenerator;

	public GetReport(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
		this.receiptImageGenerator = new ReceiptImageGenerator();
	}

	@Override
	public RequestParams processRequest(ReportRequest request, FileNameParams params) {
		// A missing report type is handled as Daily, and the closeDay flag travels as the header
		// text true or false; any other type goes to the periodic endpoint.
		if(request.getReportType() == null || request.getReportType() == ReportType.Daily) {
			String closeDay = Boolean.toString(request.isCloseDay());
			return RequestParams.builder()
					.withEndPoint("/agent/v3/reports/daily")
					.withHttpMethod(HttpMethod.GET)
					.withHeader("CloseDay", closeDay)
					.build();
		}
		else {
			// Dates are sent as ISO local dates in yyyy-MM-dd form; an absent date leaves its
			// header value null.
			final String startDate;
			if(request.getStartDate() != null) {
				startDate = DateTimeFormatter.ISO_LOCAL_DATE.format(request.getStartDate());	
			}
			else {
				startDate = null;
			}
			final String endDate;
			if(request.getEndDate() != null) {
				endDate = DateTimeFormatter.ISO_LOCAL_DATE.format(request.getEndDate());	
			}
			else {
				endDate = null;
			}
			
			return RequestParams.builder()
					.withEndPoint("/agent/v3/reports/periodic")
					.withHttpMethod(HttpMethod.GET)
					.withHeader("StartDate", startDate)
					.withHeader("EndDate", endDate)
					.build();
		}
		
	}

	@Override
	public Report processResponse(ReportRequest request, Report response, FileNameParams params, File fromSDC) {
		// The setting is looked up on each response rather than cached. JournalAndQrCode and
		// ReceiptImage return null after exporting, while OriginalAndImage and any other method
		// return the report itself.
		InvoiceExportMethod method = getExportMethod();
		switch (method) {
		case JournalAndQrCode:
			exportTxt(response, params.getId(), fromSDC);
		    exportJournal(response.journal(), "ReportJournal", params.getId(), fromSDC);
		    return null;
		case ReceiptImage:
		    exportReceiptImage(response.journal(), "Report", params.getId(), fromSDC);
		    return null;
		case OriginalAndImage:
		    exportReceiptImage(response.journal(), "Report", params.getId(), fromSDC);
		    // falls through: the original response is returned as well
		default:
		    return response;
		}
	}
	
	private InvoiceExportMethod getExportMethod() {
		String value = agentConfig.get(AgentParameter.PROP_EXCHANGE_EXPORT_METHOD);
		// valueOf needs the exact constant name: an unknown value throws IllegalArgumentException
		// and a missing one NullPointerException, and neither is caught here.
		return InvoiceExportMethod.valueOf(value);
	}
	
	private void exportJournal(String journal, String fileName, String id, File fromSdc) {
		// A null or empty journal writes no file.
		if(journal == null || "".equals(journal)) return;
		
		// For id 42 this gives ReportJournal-42.txt inside fromSDC; FileWriter replaces an
		// existing file of that name.
		File file = new File(fromSdc.getPath() + File.separator + fileName + "-" + id + ".txt");
		LOGGER.debug("Exporting journal to " + file.getPath());
		try(FileWriter writer = new FileWriter(file)) {
			String textToExport = journal;
			// Directives are kept only when the setting parses as true, ignoring case; any other
			// value, or none, sends the journal through JournalUtil.clearJournal first.
			boolean exportDirectives = Boolean.valueOf(agentConfig.get(AgentParameter.PROP_EXCHANGE_EXPORT_DIRECTIVES));
			if(!exportDirectives) {
				textToExport = JournalUtil.clearJournal(journal);
			}
			
		    writer.append(textToExport);
		} catch (IOException e) {
			LOGGER.warn("Couldn't export journal to file " + file.getPath(), e);
		}
	}
	
	private void exportReceiptImage(String journal, String fileName, String id, File fromSdc) {
		File file = new File(fromSdc.getPath() + File.separator + fileName + "-" + id + ".png");
		try {
		    // The journal is rendered with the other three arguments null; only an IOException is
		    // caught, so other failures while rendering reach the caller.
		    BufferedImage image = receiptImageGenerator.generateReceiptImage(journal, null, null, null);
		    ImageIO.write(image, "PNG", file);
		} catch (IOException e) {
		    LOGGER.warn("Couldn't export receipt to file " + file.getPath(), e);
		}
	}
	
	private void exportTxt(Report response, String id, File fromSdc) {
		// Named from getResponseName() plus the id, and the exporter is closed by
		// try-with-resources even when export fails.
		File file = new File(fromSdc.getPath() + File.separator + getResponseName() + "-" + id + ".txt");
		try (TxtResponseExporter exporter = new TxtResponseExporter(file)){
			exporter.export(response);
		} catch (IOException e) {
			LOGGER.warn("Couldn't export InvoiceResponse to TXT file " + file.getPath(), e);
		}
	}

}
