package rs.rensania.sdcagent.exchange;

public enum InvoiceExportMethod {
    Original, // original response object from JSON or XML
    OriginalAndImage, // original response object and receipt image from journal
    JournalAndQrCode, // TXT export, journal and QR code extracted from invoice response/journal
    ReceiptImage, // receipt image from journal and QR code
    None, // export nothing
}
