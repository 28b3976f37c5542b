/*
 * Holds one collection pass of JMX metrics: an id, the time the object was created, and
 * AttributeList results grouped by cluster, node, service, cache and storage. Single-valued groups
 * start null and are replaced whole by their setters. The per-service, per-cache and per-storage
 * maps start empty and are filled one name at a time. Getters return the stored maps themselves,
 * so changes a caller makes show up in the run.
 */
package com.prilano.rci.dg.jmx.collector;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.management.AttributeList;

public class BatchRun implements Serializable {
	private static final long serialVersionUID = 7230191198826052978L;
	/**
	 * Key used by the unnamed service-metrics overloads. Those overloads share serviceMetrics with
	 * named services, so a service named with this exact string uses the same entry.
	 */
	private static final String DEFAULT = "DEFAULT_SERVICE_NAME";
	
	private Integer id;
	public Date date;
	/**
	 * The outer key is the service name. Putting the same name again replaces the earlier inner
	 * map.
	 */
	private HashMap<String,HashMap<String,AttributeList>> serviceMetrics = new HashMap<String,HashMap<String,AttributeList>>();
	private HashMap<String,AttributeList> nodeMetrics;
	private AttributeList clusterMetrics;
	private HashMap<String, HashMap<String, AttributeList>> cacheMetrics = new HashMap<String, HashMap<String, AttributeList>>();
	private HashMap<String, HashMap<String, AttributeList>> storageMetrics = new HashMap<String, HashMap<String, AttributeList>>();
	private HashMap<String, AttributeList> distributedServiceMetrics;
	private HashMap<String, AttributeList> proxyServiceMetrics;
	
	/**
	 * Formats time of day only, on a 24-hour clock. For example, a run created at 2:05:09 PM shows
	 * as "14:05:09", so runs on different days can format the same.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	
	public BatchRun(int id) {
		this.id = new Integer(id);
		// Records the creation time, which getDate and getDateFormatted report later.
		this.date = new Date();
	}
	
	public Integer getId() {
		return id;
	}
	
	public void setServiceMetrics(String serviceName, HashMap<String, AttributeList> serviceMetrics ) {
		this.serviceMetrics.put(serviceName, serviceMetrics);
	}
	
	public HashMap<String, AttributeList> getServiceMetrics(String serviceName ) {
		return serviceMetrics.get(serviceName);
	}
	
	public void setServiceMetrics(HashMap<String, AttributeList> serviceMetrics ) {
		this.serviceMetrics.put(DEFAULT, serviceMetrics);
	}
	
	public HashMap<String, AttributeList> getServiceMetrics() {
		return serviceMetrics.get(DEFAULT);
	}
	
	public String getDateFormatted() {
		return dateFormat.format(this.date);
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public void setNodeMetrics(HashMap<String, AttributeList> nodeMetrics) {
		this.nodeMetrics = nodeMetrics;
	}
	
	public HashMap<String,AttributeList> getNodeMetrics() {
		return this.nodeMetrics;
	}

	public AttributeList getClusterMetrics() {
		return clusterMetrics;
	}

	public void setClusterMetrics(AttributeList clusterMetrics) {
		this.clusterMetrics = clusterMetrics;
	}

	/**
	 * Keyed by cache name, so a repeated name replaces the earlier metrics; storage metrics use
	 * the same kind of key in a separate map.
	 */
	public void setCacheMetrics(String cacheName, HashMap<String, AttributeList> cacheMetrics) {
		this.cacheMetrics.put(cacheName, cacheMetrics);
	}

	public HashMap<String, HashMap<String, AttributeList>> getCacheMetrics() {
		return this.cacheMetrics;
	}

	public void setStorageMetrics(String cacheName, HashMap<String, AttributeList> storageMetrics) {
		this.storageMetrics.put(cacheName, storageMetrics);
	}

	public HashMap<String, HashMap<String, AttributeList>> getStorageMetrics() {
		return this.storageMetrics;
	}

	public void setDistributedServiceMetrics(HashMap<String, AttributeList> distributedServiceMetrics) {
		this.distributedServiceMetrics = distributedServiceMetrics;
	}
	
	public HashMap<String, AttributeList> getDistributedServiceMetrics() {
		return this.distributedServiceMetrics;
	}

	public HashMap<String, AttributeList> getProxyServiceMetrics() {
		return proxyServiceMetrics;
	}

	public void setProxyServiceMetrics(HashMap<String, AttributeList> proxyServiceMetrics) {
		this.proxyServiceMetrics = proxyServiceMetrics;
	}
}
