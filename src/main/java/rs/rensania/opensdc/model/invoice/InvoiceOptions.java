/*
 * Request flags that ask to skip generating the QR code or the textual representation. Each flag
 * is bound and validated as a string.
 */
package rs.rensania.opensdc.model.invoice;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Pattern;

public class InvoiceOptions {

    @ApiModelProperty(value = "${model.invoice-request.options.omit-qr-code}", required = true)
    @Pattern(regexp = "0|1", message = "2805")
    private String omitQRCodeGen;

    @ApiModelProperty(value = "${model.invoice-request.options.omit-journal}", required = true)
    @Pattern(regexp = "0|1", message = "2805")
    private String omitTextualRepresentation;

    public String getOmitQRCodeGen() {
        return omitQRCodeGen;
    }

    public String getOmitTextualRepresentation() {
        return omitTextualRepresentation;
    }

    public void setOmitQRCodeGen(String omitQRCodeGen) {
        this.omitQRCodeGen = omitQRCodeGen;
    }

    public void setOmitTextualRepresentation(String omitTextualRepresentation) {
        this.omitTextualRepresentation = omitTextualRepresentation;
    }


}
