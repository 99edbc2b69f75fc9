/*
 * Maps the OpenDrawer command to a POST on /agent/v3/open-drawer with no request data, and
 * replaces whatever the call returns with an empty string.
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

/**
 * The bean exists only alongside an AgentConfig bean, and answers are tagged OpenDrawerResponse.
 */
@Component
@ConditionalOnBean(AgentConfig.class)
@ExchangeCommand(requestName = "OpenDrawer", responseName = "OpenDrawerResponse")
public class OpenDrawer implements ExchangeCommandProcessor<Void, String> {

	@Override
	public RequestParams processRequest(Void request, FileNameParams params) {
		return RequestParams.builder().withEndPoint("/agent/v3/open-drawer").withHttpMethod(HttpMethod.POST).build();
	}

	@Override
	public String processResponse(Void request, String response, FileNameParams params, File fromSDC) {
		// The response body is discarded, so callers always receive an empty string.
		return "";
	}

}
