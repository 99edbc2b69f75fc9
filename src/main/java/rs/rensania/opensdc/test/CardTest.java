/*
 * Manual check of a smart card. It opens the first card reader, sends a fixed sequence of command
 * APDUs over one connection, and prints each request in hex together with the full response and
 * its data part.
 */
package rs.rensania.opensdc.test;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.xml.bind.DatatypeConverter;

import rs.rensania.opensdc.command.SECommand;
import rs.rensania.opensdc.util.StringUtil;

public class CardTest {

	public static void main(String[] args) throws Exception {
		
		// Commands go out in this order over the same connection, with applet selection and PIN
		// verification ahead of the rest.
		sendCommand(
				SECommand.SelectSeApplet.toCommandAPDU(),
				SECommand.PinVerify.toCommandAPDU(getPinBytes("0000")),
				SECommand.ExportCertificate.toCommandAPDU(),
				SECommand.GetApiVersion.toCommandAPDU(),
				SECommand.GetAuditVersion.toCommandAPDU(),
				SECommand.StartAudit.toCommandAPDU(),
				SECommand.ExportPublicKey.toCommandAPDU(),
				SECommand.ExportInternalData.toCommandAPDU()
		);
		
	}
	
	// Each PIN digit is sent as its own byte (e.g. '1' -> 0x01)
	private static byte[] getPinBytes(String pin) {
		
		char[] chars = pin.toCharArray();
		String hex = "";
		// Prefixing each character with 0 gives two hex digits per character, so "12" becomes
		// "0102" before conversion; a non-digit such as 'A' would yield "0A".
		for(int i = 0; i < chars.length; i++) hex += "0" + chars[i];
		return StringUtil.stringToByteArr(hex);
		
	}
	
	private static void sendCommand(CommandAPDU ... cmd) throws Exception {
		
	    TerminalFactory tf = TerminalFactory.getDefault();
	    List<CardTerminal> terminals = tf.terminals().list();
	    
	    // With no reader attached the run stops here instead of failing on get(0).
	    if(terminals.size() == 0)
	    	throw new Exception("No card terminals are present");
	    
	    CardTerminal cardTerminal = terminals.get(0);
	    // Only the first listed reader is used. The connection demands the T=1 protocol, so a card
	    // that cannot use it makes connect throw CardException.
	    Card card = cardTerminal.connect("T=1");
	    CardChannel cardChannel = card.getBasicChannel();
	    
	    System.out.println(cardChannel.getChannelNumber());
		
		// A transmit failure propagates out of the loop, so the remaining commands are not sent.
		for(CommandAPDU c : cmd) {
			
			System.out.println("Request : " + DatatypeConverter.printHexBinary(c.getBytes()));
			
			ResponseAPDU response = cardChannel.transmit(c);
			String hex = StringUtil.hexDump(response.getBytes(), 20);
			System.out.println("Response : " + hex + "\n");
			
			// getData drops the two trailing status bytes, so a response holding only a status
			// word prints an empty data dump.
			byte[] data = response.getData();
			hex = StringUtil.hexDump(data, 20);
			
			System.out.println("Data : " + hex + "\n");
			
		}
		
	}

}
