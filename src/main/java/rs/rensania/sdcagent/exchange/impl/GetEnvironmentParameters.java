/*
 * Command with no request body: a GetEnvironmentParameters file becomes a GET of the SDC
 * environment-parameters endpoint. The Environment answer passes through the default
 * processResponse and is written as EnvironmentParametersResponse. The bean is registered only
 * with an AgentConfig bean.
 */
package rs.rensania.sdcagent.exchange.impl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.configuration.Environment;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.exchange.ExchangeCommand;
import rs.rensania.sdcagent.exchange.ExchangeCommandProcessor;
import rs.rensania.sdcagent.exchange.FileNameParams;
import rs.rensania.sdcagent.exchange.RequestParams;

@Component
@ConditionalOnBean(AgentConfig.class)
@ExchangeCommand(requestName = "GetEnvironmentParameters", responseName = "EnvironmentParametersResponse")
public class GetEnvironmentParameters implements ExchangeCommandProcessor<Void, Environment> {

	@Override
	public RequestParams processRequest(Void request, FileNameParams params) {
		return RequestParams.builder().withEndPoint("/api/v3/environment-parameters").withHttpMethod(HttpMethod.GET).build();
	}

}
