/*
 * FileNameParams.of splits an exchange file name at the first dash, which keeps later dashes in
 * the id, and at the extension's dot. "CreateInvoice-A1-2024.json" gives CreateInvoice, A1-2024
 * and json, while a name with no dash throws ParseException.
 */
package rs.rensania.sdcagent.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class FileNameParamsTest {

	@Test
	void splitsCommandIdAndExtensionAtFirstDashAndDot() throws ParseException {
		FileNameParams params = FileNameParams.of("CreateInvoice-A1-2024.json");
		assertEquals("CreateInvoice", params.getName());
		assertEquals("A1-2024", params.getId());
		assertEquals("json", params.getExtension());
	}

	@Test
	void nameWithoutIdIsRejected() {
		assertThrows(ParseException.class, () -> FileNameParams.of("CreateInvoice.json"));
	}
}
