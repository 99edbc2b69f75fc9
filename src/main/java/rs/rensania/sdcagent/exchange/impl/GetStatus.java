/*
 * Maps the GetStatus command, which takes no request object, to a GET on /api/v3/status with no
 * headers. Only the request side is overridden, so response handling comes from the
 * ExchangeCommandProcessor defaults.
 */
package rs.rensania.sdcagent.exchange.impl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.status.StatusResponse;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.exchange.ExchangeCommand;
import rs.rensania.sdcagent.exchange.ExchangeCommandProcessor;
import rs.rensania.sdcagent.exchange.FileNameParams;
import rs.rensania.sdcagent.exchange.RequestParams;

/**
 * Registered only when an AgentConfig bean exists.
 */
@Component
@ConditionalOnBean(AgentConfig.class)
@ExchangeCommand(requestName = "GetStatus", responseName = "StatusResponse")
public class GetStatus implements ExchangeCommandProcessor<Void, StatusResponse> {

	@Override
	public RequestParams processRequest(Void request, FileNameParams params) {
		return RequestParams.builder().withEndPoint("/api/v3/status").withHttpMethod(HttpMethod.GET).build();
	}

}
