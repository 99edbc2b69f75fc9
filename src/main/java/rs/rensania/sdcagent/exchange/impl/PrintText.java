/*
 * Maps the PrintText command to a POST on /agent/v3/print-text and answers every call with an
 * empty string.
 */
package rs.rensania.sdcagent.exchange.impl;

import java.io.File;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.exchange.ExchangeCommand;
import rs.rensania.sdcagent.exchange.ExchangeCommandProcessor;
import rs.rensania.sdcagent.exchange.FileNameParams;
import rs.rensania.sdcagent.exchange.RequestParams;
import rs.rensania.sdcagent.model.Text;

@Component
@ConditionalOnBean(AgentConfig.class)
@ExchangeCommand(requestName = "PrintText", responseName = "PrintTextResponse")
public class PrintText implements ExchangeCommandProcessor<Text, String> {

	@Override
	public RequestParams processRequest(Text request, FileNameParams params) {
		// The Text request is not read here: only the endpoint and method are set, with no
		// headers.
		return RequestParams.builder().withEndPoint("/agent/v3/print-text").withHttpMethod(HttpMethod.POST).build();
	}

	@Override
	public String processResponse(Text request, String response, FileNameParams params, File fromSDC) {
		// Whatever the endpoint returns is dropped, so the PrintTextResponse carries only an empty
		// string.
		return "";
	}

}
