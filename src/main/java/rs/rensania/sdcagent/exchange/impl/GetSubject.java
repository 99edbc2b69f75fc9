/*
 * Maps the GetSubject command to a plain GET on /extension/v3/subject with no headers; the Void
 * request and the file-name parameters are ignored. Response handling is inherited from the
 * ExchangeCommandProcessor defaults, since only processRequest is overridden.
 */
package rs.rensania.sdcagent.exchange.impl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.security.SubjectResponse;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.exchange.ExchangeCommand;
import rs.rensania.sdcagent.exchange.ExchangeCommandProcessor;
import rs.rensania.sdcagent.exchange.FileNameParams;
import rs.rensania.sdcagent.exchange.RequestParams;

/**
 * Created as a bean only when AgentConfig is present.
 */
@Component
@ConditionalOnBean(AgentConfig.class)
@ExchangeCommand(requestName = "GetSubject", responseName = "SubjectResponse")
public class GetSubject implements ExchangeCommandProcessor<Void, SubjectResponse> {

	@Override
	public RequestParams processRequest(Void request, FileNameParams params) {
		return RequestParams.builder()
				.withHttpMethod(HttpMethod.GET)
				.withEndPoint("/extension/v3/subject")
				.build();
	}

	

}
