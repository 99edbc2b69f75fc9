/*
 * Maps the VerifyPin command to a POST on /api/v3/pin. It supplies its own deserializer, which
 * reads the incoming content as plain text into the String request.
 */
package rs.rensania.sdcagent.exchange.impl;

import java.io.BufferedReader;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.status.StatusCode;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.exchange.ExchangeCommand;
import rs.rensania.sdcagent.exchange.ExchangeCommandDeserializer;
import rs.rensania.sdcagent.exchange.ExchangeCommandProcessor;
import rs.rensania.sdcagent.exchange.FileNameParams;
import rs.rensania.sdcagent.exchange.RequestParams;

@Component
@ConditionalOnBean(AgentConfig.class)
@ExchangeCommand(requestName = "VerifyPin", responseName = "VerifyPinResponse")
public class VerifyPin implements ExchangeCommandProcessor<String, StatusCode> {

	@Override
	public RequestParams processRequest(String request, FileNameParams params) {
		return RequestParams.builder()
				.withEndPoint("/api/v3/pin")
				.withHttpMethod(HttpMethod.POST)
				.build();
	}
	
	@Override
	public ExchangeCommandDeserializer<String> getDeserializer() {
		// Reads every line, joins the lines without separators and trims the result. Content " 12"
		// followed by "34 " on the next line yields "1234", and empty input gives an empty string.
		// Closing the BufferedReader also closes the given reader.
		return reader -> {
			try (BufferedReader br = new BufferedReader(reader)) {
				StringBuffer sb = new StringBuffer();
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					line = br.readLine();
				}
				return sb.toString().trim();
			}
		};
	}

}
