/*
 * Runs the application's tasks on two single-thread schedulers and one general executor. At
 * startup, each injected ScheduledTask is registered at a fixed rate on the scheduler for its
 * thread pool. It is wrapped in a TaskExecutor that checks readiness, skips runs that come too
 * soon after the last success, waits while an invoice is in progress, and records the success time
 * in a lastRun map shared by all wrappers. submit and executeByName run a task once on the
 * matching scheduler, and execute runs any Task on the general executor; all three need
 * postConstruct to have run first.
 */
package rs.rensania.opensdc.service;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.task.ScheduledTask;
import rs.rensania.opensdc.task.Task;

@Service
public class TaskExecutorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskExecutorService.class);

    private List<ScheduledTask> tasks;
    private InvoiceProgressMonitor progressMonitor;
    private ThreadPoolTaskExecutor taskExecutor;
    private ClockService clockService;
    /**
     * Keyed by task class, so two scheduled instances of the same class share one last-success
     * time.
     */
    private Map<Class<? extends Task>, ZonedDateTime> lastRun;
    private ThreadPoolTaskScheduler primaryScheduler;
    private ThreadPoolTaskScheduler secondaryScheduler;

    @Autowired
    public TaskExecutorService(List<ScheduledTask> tasks, InvoiceProgressMonitor progressMonitor,
                               ClockService clockService) {
        this.tasks = tasks;
        this.progressMonitor = progressMonitor;
        this.lastRun = new HashMap<>();
        this.clockService = clockService;
    }

    @PostConstruct
    private void postConstruct() {
        // Built after construction because createTaskScheduler reads tasks, progressMonitor,
        // lastRun and clockService, which the constructor sets.
        this.primaryScheduler = createTaskScheduler(ScheduledTask.ThreadPool.PrimaryPool);
        this.secondaryScheduler = createTaskScheduler(ScheduledTask.ThreadPool.SecondaryPool);
        this.taskExecutor = new ThreadPoolTaskExecutor();
        this.taskExecutor.setThreadNamePrefix("TaskExecutor-");
        this.taskExecutor.initialize();
    }

    private ThreadPoolTaskScheduler createTaskScheduler(ScheduledTask.ThreadPool pool) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // Daemon threads do not keep the JVM alive on their own.
        scheduler.setDaemon(true);
        scheduler.setThreadNamePrefix(pool.name() + "-");
        // One thread per pool, so tasks in the same pool never overlap, and a long or waiting task
        // delays every other task in that pool.
        scheduler.setPoolSize(1);
        scheduler.initialize();
        tasks
                .stream()
                .filter(t -> t.getThreadPool() == pool)
                .forEach(task -> scheduler.scheduleAtFixedRate(
                        new TaskExecutor(task, progressMonitor, lastRun, clockService),
                        Instant.now().plusSeconds(task.getDelaySeconds()),
                        Duration.ofSeconds(task.getPeriodSeconds())));
        LOGGER.info("ThreadPoolTaskScheduler created [{}] ", pool);
        return scheduler;
    }

    public void submit(Task task) {
        try {
            // If isReady throws, the error is logged and the task is still submitted below.
            if (task instanceof ScheduledTask && !((ScheduledTask) task).isReady()) {
                return;
            }
        } catch (Exception e) {
            LOGGER.error("Task execution failed: " + task.getTaskName(), e);
        }
        // Tasks that are not ScheduledTask, and those in PrimaryPool, go to the primary scheduler.
        ThreadPoolTaskScheduler scheduler = primaryScheduler;
        if (task instanceof ScheduledTask && ((ScheduledTask) task).getThreadPool() == ScheduledTask.ThreadPool.SecondaryPool) {
            scheduler = secondaryScheduler;
        }
        // Runs once, without the invoice wait or the lastRun update that scheduled runs do.
        scheduler.submit(() -> {
            LOGGER.debug("--->> Start {}", task.getTaskName());
            long startTime = System.currentTimeMillis();
            try {
                task.execute();
            } catch (Exception e) {
                LOGGER.error("Task execution failed: " + task.getTaskName(), e);
            } finally {
                LOGGER.debug("--->> End {} ({}ms)", task.getTaskName(), System.currentTimeMillis() - startTime);
            }
        });
    }

    /**
     * Only scheduled tasks are searched, and the first name match wins; an unknown name does
     * nothing.
     */
    public void executeByName(String taskName) {
        tasks.stream()
                .filter(task -> task.getTaskName().equals(taskName))
                .findFirst()
                .ifPresent(this::submit);
    }

    public void execute(Task task) {
        // Runs on the separate executor, so it neither waits behind the single-thread schedulers
        // nor checks readiness.
        taskExecutor.execute(() -> {
            if (!task.isSilent()) LOGGER.debug("===> Start {}", task.getTaskName());
            try {
                task.execute();
            } catch (Exception e) {
                LOGGER.error("Task execution failed: " + task.getTaskName(), e);
            } finally {
                if (!task.isSilent())
                    LOGGER.debug("===> End {}", task.getTaskName());
            }
        });
    }

    /**
     * Runnable handed to scheduleAtFixedRate, one per scheduled task.
     */
    public static class TaskExecutor implements Runnable {
        private ScheduledTask task;
        private InvoiceProgressMonitor progressMonitor;
        private Map<Class<? extends Task>, ZonedDateTime> lastRun;
        private ClockService clockService;

        private TaskExecutor(ScheduledTask task, InvoiceProgressMonitor progressMonitor,
                             Map<Class<? extends Task>, ZonedDateTime> lastRun, ClockService clockService) {
            this.task = task;
            this.progressMonitor = progressMonitor;
            this.lastRun = lastRun;
            this.clockService = clockService;
        }

        @Override
        public void run() {
            try {
                boolean skip = false;
                // The first run has no entry, so the early-start check applies only after one
                // success.
                if (lastRun.containsKey(task.getClass())) {
                    ZonedDateTime lastTaskTime = lastRun.get(task.getClass());
                    ZonedDateTime currentTime = clockService.getCurrentTime();
                    // With delay 60 and a last success at 10:00:00, a run at 10:00:20 is skipped
                    // because 10:00:30 is still ahead; integer division makes delay 5 give a
                    // 2-second window.
                    if (this.task.preCheckTime() && lastTaskTime.plusSeconds(task.getDelaySeconds() / 2).isAfter(currentTime)) {
                        LOGGER.debug("Skipping task '{}' because it started too early (Computer was probably put to sleep)", task.getTaskName());
                        skip = true;
                    }
                }
                if (task.isReady() && !skip) {
                    // Polls every 100ms and holds this pool's only thread meanwhile; an interrupt
                    // here lands in the outer catch.
                    while (progressMonitor.isInvoiceInProgress()) {
                        Thread.sleep(100);
                    }
                    if (!task.isSilent())
                        LOGGER.debug("---> Start {}", task.getTaskName());
                    long startTime = System.currentTimeMillis();
                    try {
                        task.execute();
                        // Only successful runs are recorded, so a failed run never causes the next
                        // one to be skipped.
                        lastRun.put(task.getClass(), clockService.getCurrentTime());
                    } catch (Exception e) {
                        LOGGER.error("Task execution failed: " + task.getTaskName(), e);
                    } finally {
                        if (!task.isSilent())
                            LOGGER.debug("---> End {} ({}ms)", task.getTaskName(), System.currentTimeMillis() - startTime);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to check if task was ready: " + task.getTaskName(), e);
            }
        }

        public ScheduledTask getTask() {
            return task;
        }
    }
}
