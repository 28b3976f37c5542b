/*
 * Accumulates one service's Service MBean values, one member at a time. update is called once per
 * member: it counts that member, then adds or takes the maximum of each figure. The getters return
 * the totals boxed, and the average is divided out only when it is read.
 */
package com.prilano.rci.dg.jmx.script.metrics;

import com.prilano.rci.dg.jmx.model.CoherenceService;

/**
 * One service's row in the dashboard, merged from the Service MBean of every member running it:
 * backlogs, threads and counts are summed, maxima kept, the request average is the mean of the
 * members' averages, and the service-wide values come from the first member that reports them.
 */
public class AggregatedServiceMetrics {
	private String serviceName;
	private int members;
	/**
	 * Holds the sum of the members' averages. For example, members reporting 10 and 20 give 30
	 * here and 15 from getRequestAverageDuration.
	 */
	private float requestAverageDurationTotal;
	private long requestMaxDuration;
	private int taskBacklog;
	private int taskMaxBacklog;
	private long taskCount;
	private int threadCount;
	private int eventBacklog;
	private long eventCount;
	private String statusHA;
	private Integer backupCount;
	private Integer partitionsAll;
	private Integer partitionsUnbalanced;

	public AggregatedServiceMetrics(String serviceName) {
		this.serviceName = serviceName;
	}

	public void update(CoherenceService service) {
		// Every call counts as a member, including one whose average is null and is taken as 0:
		// averages of 10 and null give 5.
		members++;
		requestAverageDurationTotal += valueOf(service.getRequestAverageDuration());
		requestMaxDuration = Math.max(requestMaxDuration, valueOf(service.getRequestMaxDuration()));
		taskBacklog += valueOf(service.getTaskBacklog());
		taskMaxBacklog = Math.max(taskMaxBacklog, valueOf(service.getTaskMaxBacklog()));
		taskCount += valueOf(service.getTaskCount());
		threadCount += valueOf(service.getThreadCount());
		eventBacklog += valueOf(service.getEventBacklog());
		eventCount += valueOf(service.getEventCount());
		// Each of these four values comes from the first member that reports a non-null value;
		// later members' values are ignored, even if they differ.
		if (statusHA == null) statusHA = service.getStatusHA();
		if (backupCount == null) backupCount = service.getBackupCount();
		if (partitionsAll == null) partitionsAll = service.getPartitionsAll();
		if (partitionsUnbalanced == null) partitionsUnbalanced = service.getPartitionsUnbalanced();
	}

	/**
	 * Overload resolution picks one of these three by the getter's static type; each turns null
	 * into 0.
	 */
	private static long valueOf(Number number) {
		return number == null ? 0 : number.longValue();
	}

	private static float valueOf(Float number) {
		return number == null ? 0 : number;
	}

	private static int valueOf(Integer number) {
		return number == null ? 0 : number;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Float getRequestAverageDuration() {
		// With no members this returns 0, where 0 divided by 0 as floats would give NaN.
		return members == 0 ? 0 : requestAverageDurationTotal / members;
	}

	public Long getRequestMaxDuration() {
		return requestMaxDuration;
	}

	public Integer getTaskBacklog() {
		return taskBacklog;
	}

	public Integer getTaskMaxBacklog() {
		return taskMaxBacklog;
	}

	public Long getTaskCount() {
		return taskCount;
	}

	public Integer getThreadCount() {
		return threadCount;
	}

	public Integer getEventBacklog() {
		return eventBacklog;
	}

	public Long getEventCount() {
		return eventCount;
	}

	public String getStatusHA() {
		return statusHA;
	}

	public Integer getBackupCount() {
		return backupCount;
	}

	public Integer getPartitionsAll() {
		return partitionsAll;
	}

	public Integer getPartitionsUnbalanced() {
		return partitionsUnbalanced;
	}
}
