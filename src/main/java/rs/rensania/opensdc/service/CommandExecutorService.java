/*
 * Runs TaxCore commands by handing each one to the injected executor whose type matches, and turns
 * every outcome into a success or failure CommandExecutionResult stamped with ClockService time.
 * After a batch, the configuration is refreshed once if any executor asked for it. Unless the
 * batch is a local audit, each result is stored under COMMANDS and every stored result is then
 * reported to TaxCore, which removes only the ones TaxCore accepts, so unsent results are retried
 * on later calls.
 */
package rs.rensania.opensdc.service;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.command.executor.taxcore.CommandExecutor;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.TaxCoreServiceException;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.internal.CommandExecutionResult;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;

@Service
public class CommandExecutorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandExecutorService.class);

    private List<CommandExecutor> executors;

    private PersistenceService persistence;

    private ConfigService configService;

    private ClockService clockService;

    private TaxCoreService taxCoreService;

    @Autowired
    public CommandExecutorService(
        List<CommandExecutor> executors,
        PersistenceService persistence,
        ConfigService configService,
        ClockService clockService,
        TaxCoreService taxCoreService
    ) {
        this.executors = executors;
        this.persistence = persistence;
        this.configService = configService;
        this.clockService = clockService;
        this.taxCoreService = taxCoreService;
    }

    public List<CommandExecutionResult> executeCommands(List<Command> commands, boolean update) {
        // Defaults to a non-local-audit run, so results are stored and submitted.
        return executeCommands(commands, update, false);
    }

    public List<CommandExecutionResult> executeCommands(List<Command> commands, boolean update, boolean localAudit) {
        // A null list yields an empty result and skips refresh, storage and submission.
        if (commands == null) return Collections.emptyList();
        LOGGER.debug("Executing commands [ size={} ]", commands.size());

        // Commands run one after another in list order; a failing command never stops the rest,
        // since executeCommand catches executor errors.
        List<ExecutionResultWrapper> results = commands.stream()
            .map(command -> executeCommand(command, update))
            .collect(Collectors.toList());

        // Example: flags false, true, false reduce to true, giving one refresh for the whole batch
        // however many executors asked.
        boolean refreshRequired = results.stream()
            .map(w -> w.refreshRequired)
            .reduce( false, (a,b) -> a || b );

        if (refreshRequired) {
            configService.refresh();
        }

        // Local audit runs keep results only in the returned list.
        if (!localAudit) {
            results.forEach(w -> {
                try {
                    persistence.persist(Location.of(Directory.COMMANDS, w.result.getCommandId()), w.result);
                } catch (PersistenceException e) {
                    // A storage failure is logged and the result is still returned, but it will
                    // not be submitted later.
                    LOGGER.error(String.format("Couldn't persist Command Execution Result %s", w.toString()), e);
                }
            });

            // Submits every stored result, including ones left over from earlier batches.
            submitExecutionResults();
        }

        // Results come back in the same order as the input commands.
        return results.stream().map(w -> w.result).collect(Collectors.toList());
    }

    private ExecutionResultWrapper executeCommand(Command command, boolean update) {
        // If more than one executor reports the same type, which one is used is not fixed.
        Optional<CommandExecutor> executor = this.executors.stream()
            .filter(e -> e.getType() == command.getType())
            .findAny();

        if (!executor.isPresent()) {
            LOGGER.error("Couldn't find any executors for supplied command [type = {}, commandId = {}]",
                command.getType(), command.getCommandId());
            return fail(command);
        } else {
            try {
                // Without update, a command whose executor is already initialized is not re-run;
                // it is recorded as a success, with the refresh flag still taken from the
                // executor.
                if (!update && executor.get().initialized()) {
                    LOGGER.debug("Skipping initialized command [type = {}, commandId = {}, executor = {}]",
                        command.getType().name(), command.getCommandId(),
                        executor.get().getClass().getSimpleName());
                    return success(command, executor.get().refreshConfiguration());
                }
                LOGGER.info("Starting command execution [type = {}, commandId = {}, executor = {}]",
                    command.getType().name(), command.getCommandId(),
                    executor.get().getClass().getSimpleName());
                // A false return is treated like an error: a failure result without refresh.
                if (executor.get().execute(command)) {
                    LOGGER.info("Command sucessfully executed [type = {}, commandId = {}, executor = {}]",
                        command.getType().name(), command.getCommandId(),
                        executor.get().getClass().getSimpleName());
                    return success(command, executor.get().refreshConfiguration());
                } else {
                    LOGGER.error("Command execution failed [type = {}, commandId = {}, executor = {}]",
                        command.getType().name(), command.getCommandId(),
                        executor.get().getClass().getSimpleName());
                    return fail(command);
                }
            } catch (CommandExecutorException e) {
                LOGGER.error(String.format("Error while executing command [type = %s, commandId = %s, executor = %s]",
                    command.getType().name(), command.getCommandId(),
                    executor.get().getClass().getSimpleName()), e);
                return fail(command);
            }
        }
    }

    public void submitExecutionResults() {
        try {
            List<CommandExecutionResult> results = persistence.retriveAll(Directory.COMMANDS, CommandExecutionResult.class);
            results.forEach(result -> {
                try {
                    // A result is deleted only after TaxCore acknowledges it; a false return keeps
                    // it for the next call.
                    if (taxCoreService.notifyCommandProcessed(result)) {
                        persistence.remove(Location.of(Directory.COMMANDS, result.getCommandId()));
                    }
                } catch (TaxCoreServiceException e) {
                    // Connection problems are expected while offline and are not logged; the
                    // result stays stored.
                    if (!e.isInternetConnectionProblem()) {
                        LOGGER.error("Failed to submit Command Execution Result", e);
                    }
                } catch (PersistenceException e) {
                    LOGGER.error("Failed to remove Command Execution Result", e);
                }
            });
        } catch (PersistenceException e) {
            LOGGER.error("Failed to read command execution results", e);
        }
    }

    /**
     * The timestamp comes from ClockService, so it carries the NTP offset when one is known.
     */
    private ExecutionResultWrapper success(Command command, boolean refreshRequired) {
        return new ExecutionResultWrapper (
            new CommandExecutionResult(command.getCommandId(), true, clockService.getCurrentTime()),
            refreshRequired
        );
    }

    private ExecutionResultWrapper fail(Command command) {
        return new ExecutionResultWrapper (
            new CommandExecutionResult(command.getCommandId(), false, clockService.getCurrentTime()),
            false
        );
    }

    /**
     * Pairs a result with its refresh flag, which is used for the batch decision but is not part
     * of the returned result.
     */
    private static class ExecutionResultWrapper {
        private CommandExecutionResult result;
        private boolean refreshRequired;

        private ExecutionResultWrapper (CommandExecutionResult result, boolean refreshRequired) {
            this.result = result;
            this.refreshRequired = refreshRequired;
        }
    }
}
