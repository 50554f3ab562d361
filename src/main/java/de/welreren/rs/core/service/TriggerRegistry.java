/*
 * Registers a configured list of Quartz triggers with a scheduler on start and unregisters them on
 * stop. start needs the scheduler and the trigger list to be set, and it schedules each trigger
 * together with the job detail it carries. stop tolerates a missing list and keeps going when a
 * single trigger cannot be removed. All log lines carry the registry name.
 */
package de.welreren.rs.core.service;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.springframework.scheduling.quartz.JobDetailAwareTrigger;

/**
 * регистратор триггеров, регистрирует триггеры в scheduler-е при старте
 */
public class TriggerRegistry {
	/**
	 * логгер
	 */
	protected Log log = LogFactory.getLog(getClass());
	
	/**
	 * планировщик заданий spring-а - quartz
	 */
	private Scheduler scheduler;
	
	/**
	 * список триггеров
	 */
	private List<Trigger> triggers;
	
	/**
	 * имя объекта
	 */
	private String name;
	
	/**
	 * стартуем регистратор и регистрируем триггеры в scheduler-е
	 */
	public void start() throws Exception {
		for (Trigger next: triggers) {
			// Only triggers that carry their own job detail can be scheduled. Any other trigger
			// aborts start with an exception, and triggers scheduled earlier in the list stay in
			// place.
			if (next instanceof JobDetailAwareTrigger) {
				scheduler.scheduleJob(((JobDetailAwareTrigger) next).getJobDetail(),next);
				log.info("trigger-registry[" + name + "] -> trigger scheduled: name[" + next.getName() + "] group[" + next.getGroup() + "]");
			}
			else {
				throw new Exception("unsupported trigger class: " + next.getClass().getCanonicalName());
			}
		}
		log.info("trigger-registry[" + name + "] started");
	}
	
	/**
	 * останавливаемся - удаляем триггеры из scheduler-а
	 */
	public void stop() {
		if (triggers != null) {
			for (Trigger next: triggers) {
				try {
					// Triggers are identified by name and group. A failure is logged as a warning
					// and the loop goes on to the next trigger.
					scheduler.unscheduleJob(next.getName(),next.getGroup());
					log.info("trigger-registry[" + name + "] -> trigger unscheduled: name[" + next.getName() + "] group[" + next.getGroup() + "]");
				}
				catch (Exception e) {
					log.warn("trigger-registry[" + name + "] -> can not unschedule trigger name[" + next.getName() + "] group[" + next.getGroup() + "]: " + e.getMessage());
				}
			}
		}
		log.info("trigger-registry[" + name + "] stopped");
	}
	
	/**
	 * сеттер для scheduler-а
	 */
	public void setScheduler(Scheduler aScheduler) {
		scheduler = aScheduler;
	}
	
	/**
	 * сеттер для списка триггеров
	 */
	public void setTriggers(List<Trigger> aTriggers) {
		triggers = aTriggers;
	}
	
	/**
	 * имя объекта
	 */
	public void setName(String aName) {
		name = aName;
	}
}
