/*
 * Wraps an InvoiceRequestDTO read-only and converts its raw values each time a getter is called.
 * Date strings are parsed through LocalDateTimeParser, with null when parsing yields nothing. Type
 * codes are mapped by InvoiceType.of and InvoiceTransactionType.of, and payment and item DTOs are
 * wrapped through their own builders. Instances are made only through Builder, which requires a
 * DTO.
 */
package rs.rensania.opensdc.model.invoice;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

import rs.rensania.opensdc.serialization.LocalDateTimeParser;
import rs.rensania.opensdc.serialization.LocalDateTimeSerializer;

public class InvoiceRequest {

    private InvoiceRequestDTO dto;

    private InvoiceRequest(final Builder builder) {
        this.dto = builder.dto;
    }

    /**
     * Serialized with the project's LocalDateTimeSerializer; null is returned when the DTO's date
     * text does not parse.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    public LocalDateTime getDateAndTimeOfIssue() {
        return LocalDateTimeParser.toLocalDateTime(dto.getDateAndTimeOfIssue()).orElse(null);
    }

    public String getCashier() {
        return dto.getCashier();
    }

    public String getBuyerId() {
        return dto.getBuyerId();
    }

    public String getBuyerCostCenterId() {
        return dto.getBuyerCostCenterId();
    }

    public InvoiceType getInvoiceType() {
        return InvoiceType.of(dto.getInvoiceType());
    }

    public String getInvoiceNumber() {
        return dto.getInvoiceNumber();
    }

    public String getReferentDocumentNumber() {
        return dto.getReferentDocumentNumber();
    }

    public LocalDateTime getReferentDocumentDT() {
        return LocalDateTimeParser.toLocalDateTime(dto.getReferentDocumentDT()).orElse(null);
    }

    public InvoiceTransactionType getTransactionType() {
        return InvoiceTransactionType.of(dto.getTransactionType());
    }

    /**
     * Builds a new list of new wrappers on every call. Changing the returned list does not change
     * the DTO.
     */
    public List<InvoicePayment> getPayment() {
    	return dto.getPayment().stream().map(p -> InvoicePayment.builder().withDto(p).build()).collect(Collectors.toList());
    }

    public InvoiceOptions getOptions() {
        return dto.getOptions();
    }

    public List<InvoiceItem> getItems() {
    	return dto.getItems().stream().map(i -> InvoiceItem.builder().withDto(i).build()).collect(Collectors.toList());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private InvoiceRequestDTO dto;

        private Builder() {
        }

        public Builder withDto(InvoiceRequestDTO dto) {
            this.dto = dto;
            return this;
        }

        public InvoiceRequest build() {
            // Spring's Assert throws IllegalArgumentException, so a request can never hold a null
            // DTO.
            Assert.notNull(dto, "InvoiceRequestDTO can't be null");
            return new InvoiceRequest(this);
        }

    }

}
