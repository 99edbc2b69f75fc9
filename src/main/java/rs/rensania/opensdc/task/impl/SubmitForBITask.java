/*
 * Scheduled task on the secondary pool that calls the remote service's BI submission whenever BI
 * is reported as activated.
 */
package rs.rensania.opensdc.task.impl;

import org.springframework.stereotype.Component;

import rs.rensania.opensdc.service.RemoteService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class SubmitForBITask implements ScheduledTask {

  public static final String NAME = "SubmitForBI";

  private RemoteService remoteService;

  public SubmitForBITask(RemoteService remoteService) {
    this.remoteService = remoteService;
  }

  @Override
  public String getTaskName() {
    return NAME;
  }

  @Override
  public int getDelaySeconds() {
    // 60 * 5 = 300 seconds, the same value as the period.
    return 60 * 5;
  }

  @Override
  public int getPeriodSeconds() {
    return 60 * 5;
  }

  @Override
  public ThreadPool getThreadPool() {
    return ThreadPool.SecondaryPool;
  }

  @Override
  public boolean isReady() throws Exception {
    return remoteService.isBIActivated();
  }

  @Override
  public void execute() throws Exception {
    remoteService.submitForBI();
  }
}
