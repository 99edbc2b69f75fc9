/*
 * Wraps an InvoiceRequestDTO of raw strings and exposes its fields as typed values. Dates are
 * parsed with LocalDateTimeParser, type codes become InvoiceType and InvoiceTransactionType, and
 * each payment and item DTO is wrapped through its own builder. Nothing is converted or cached at
 * build time, so each getter converts on every call, and the list getters return fresh lists of
 * fresh wrappers. The only way to create one is builder().withDto(...).build(), which rejects a
 * null DTO.
 */
package rs.rensania.opensdc.model.invoice;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

import rs.rensania.opensdc.util.LocalDateTimeParser;
import rs.rensania.opensdc.util.LocalDateTimeSerializer;

/******************************************************************************************************
 * 
 * Represents an invoice request
 *    - returns typed values (dates, enums, domain objects)
 * 
 *    - uses InvoiceRequestDTO for data processing
 * 
 *******************************************************************************************************/

public class InvoiceRequest {

  /**
   * The single source of every value. The wrapper holds no other state, so changes made to this
   * DTO show up in later getter calls.
   */
  private InvoiceRequestDTO dto;

  private InvoiceRequest(Builder builder) {
    this.dto = builder.dto;
  }

  @JsonSerialize(using=LocalDateTimeSerializer.class)
  public LocalDateTime getDateAndTimeOfIssue() {
    // When the parser returns an empty Optional, the result is null rather than an exception. The
    // serializer then formats the date on output.
    return LocalDateTimeParser.toLocalDateTime(this.dto.getDateAndTimeOfIssue()).orElse(null);
  }

  public String getCashier() {
    return this.dto.getCashier();
  }

  public String getBuyerId() {
    return this.dto.getBuyerId();
  }

  public String getBuyerCostCenterId() {
    return this.dto.getBuyerCostCenterId();
  }

  public InvoiceType getInvoiceType() {
    return InvoiceType.of(dto.getInvoiceType());
  }

  public String getInvoiceNumber() {
    return this.dto.getInvoiceNumber();
  }

  public String getReferentDocumentNumber() {
    return dto.getReferentDocumentNumber();
  }

  public LocalDateTime getReferentDocumentDT() {
    return LocalDateTimeParser.toLocalDateTime(this.dto.getReferentDocumentDT()).orElse(null);
  }

  public InvoiceTransactionType getTransactionType() {
    return InvoiceTransactionType.of(dto.getTransactionType());
  }

  public List<InvoicePayment> getPayment() {
    return this.dto.getPayment().stream().map(p -> 
      InvoicePayment.builder().withDto(p).build())
        .collect(Collectors.toList());
  }

  public InvoiceOptions getOptions() {
    return this.dto.getOptions();
  }

  public List<InvoiceItem> getItems() {
    return this.dto.getItems().stream().map(i ->
      InvoiceItem.builder().withDto(i).build())
        .collect(Collectors.toList());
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
      // Assert.notNull throws IllegalArgumentException, so every built request has a DTO and the
      // getters can dereference it without checks.
      Assert.notNull(this.dto, "InvoiceRequestDTO can't be null");
      return new InvoiceRequest(this);
    }
  }
}
