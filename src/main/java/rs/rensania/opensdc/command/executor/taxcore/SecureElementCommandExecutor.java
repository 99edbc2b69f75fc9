/*
 * Passes a Base64-encoded secure element command from the payload straight to the card and reports
 * success once the card call returns. The executor needs no initialization and asks for no
 * configuration refresh.
 */
package rs.rensania.opensdc.command.executor.taxcore;

import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.taxcore.CommandType;
import rs.rensania.opensdc.service.CardService;

@Component
public class SecureElementCommandExecutor implements CommandExecutor {

    private CardService cardService;

    @Autowired
    public SecureElementCommandExecutor (CardService cardService) {
        this.cardService = cardService;
    }

    @Override
    public CommandType getType() {
        return CommandType.SecureElementCommand;
    }

    @Override
    public boolean execute (Command command) throws CommandExecutorException {
        try {
            // Malformed Base64 throws IllegalArgumentException, which is not wrapped in
            // CommandExecutorException.
            byte[] bytes = Base64.getDecoder().decode(command.getPayload());
            cardService.executeSecureElementCommand(bytes);

            // Always true when the card call returns; card failures are rethrown, wrapped, below.
            return true;
        } catch (CardServiceException e) {
            throw new CommandExecutorException("Error while executing Secure Element command", e);
        }
    }

    /**
	 * This CommandExecutor does not need to be initialized
	 * 
	 */
	@Override
	public boolean initialized() {
		return false;
	}

	@Override
	public boolean refreshConfiguration() {
		// Overrides the interface default of true.
		return false;
	}
}
