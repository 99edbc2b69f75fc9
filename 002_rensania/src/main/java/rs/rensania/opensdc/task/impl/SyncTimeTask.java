/*
 * Scheduled task that syncs the clock service against the NTP URL from configuration. It is marked
 * silent and opts out of the time pre-check.
 */
package rs.rensania.opensdc.task.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class SyncTimeTask implements ScheduledTask {

  private ClockService clockService;
  private ConfigService configService;

  @Autowired
  public SyncTimeTask(ClockService clockService, ConfigService configService) {
    this.clockService = clockService;
    this.configService = configService;
  }

  @Override
  public String getTaskName() {
    return "SyncTime";
  }

  @Override
  public int getDelaySeconds() {
    return 30;
  }

  @Override
  public int getPeriodSeconds() {
    return 60;
  }

  @Override
  public boolean isReady() throws Exception {
    // Ready when configuration is initialized and the clock either has no computed time yet or
    // reports that a sync is required; configuration must be initialized because execute reads the
    // NTP URL from it.
    return (!clockService.isComputed() || clockService.isSyncRequired()) && configService.isInitialized();
  }

  @Override
  public boolean isSilent() {
    return true;
  }

  @Override
  public boolean preCheckTime() {
    return false;
  }

  @Override
  public void execute() throws Exception {
    clockService.syncTime(configService.getNtpUrl());
  }
}
