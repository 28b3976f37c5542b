/*
 * Polls Coherence MBeans over a JMX connection and stores per-node, per-service, per-cache,
 * storage and cluster attribute lists in a BatchRun. A subclass implements collectCoherenceMetrics
 * by calling the protected collect helpers. run hands the filled BatchRun to observers, and call
 * returns it. Each helper picks an ObjectName pattern from the cms and mode system properties,
 * which the constructor sets. It reads the requested attributes from every matching MBean and keys
 * them by the ObjectName string. In iiop mode most helpers rewrite those keys without location
 * fields, and the cached connection is reopened after a failed collection.
 */
package com.prilano.rci.dg.jmx.collector;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceNode;
import com.prilano.rci.dg.jmx.model.CoherenceService;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public abstract class CoherenceMetricsCollector extends Observable implements Runnable
{
	/**
	 * Source of new connections, used both for the first lazy connect and for reconnects after a
	 * failure.
	 */
	protected JMXConnectionProvider jmxProvider;
	/**
	 * Cached connection, null until getConnection first opens it; run and call overwrite it after
	 * a failed collection.
	 */
	protected MBeanServerConnection connection;
	/**
	 * Batch id counter shared by run and call. Each batch takes the current value, then increments
	 * it, so ids go 0, 1, 2 and so on.
	 */
	protected int count = 0;

	public CoherenceMetricsCollector(JMXConnectionProvider jmxProvider)
	{
		super();
		this.jmxProvider = jmxProvider;
		// The properties become JVM-wide system properties, so every collector in the same JVM
		// follows the values set by the most recently constructed one.
		initProperties(jmxProvider.getApplicationProperties());
	}
	
	private void initProperties(Properties applicationProperties)
	{
		// The defaults are cms "false" and mode "basic". setCMSProperty passes the value through
		// Boolean.valueOf, so anything other than a case-insensitive "true" is stored as "false".
		CollectorUtility.setCMSProperty(applicationProperties.getProperty(CollectorProperties.cms, Boolean.FALSE.toString()));
		CollectorUtility.setModeProperty(applicationProperties.getProperty(CollectorProperties.mode, "basic"));
	}
	
	@Override
	public void run() // measures coherence metrics with the run method
	{
		// The id is taken before collecting, so a failed run still uses up a number.
		BatchRun batchRun = getNewBatchRunInstance(count++);
		try
		{
			collectCoherenceMetrics(batchRun);
			// Observable.notifyObservers does nothing unless the changed flag is set, so observers
			// hear only about runs that finished without an IOException.
			setChanged();
			notifyObservers(batchRun);
		}
		catch (IOException ioe1)
		{
			// On failure observers get nothing, and the partly filled batch is discarded.
			System.err.println(ioe1.getMessage());
			
			try
			{
				// This calls the provider directly rather than getConnection, because the cached
				// field is not null and would simply be returned again. If the reconnect also
				// fails, the old connection stays in place.
				connection = jmxProvider.getConnection();
			} 
			catch (IOException ioe2) 
			{
				System.err.println(ioe2.getMessage());
			}
		}
	}
	
	/**
	 * Unlike run, call catches every Exception, runtime ones included, and notifies no observers.
	 * It returns the batch even after a failure, so the caller may receive one that is partly
	 * filled or empty.
	 */
	public BatchRun call() // measures coherence metrics with the call method
	{
		BatchRun batchRun = getNewBatchRunInstance(count++);
		try
		{
			collectCoherenceMetrics(batchRun);
		}
		catch (Exception ioe1)
		{
			ioe1.printStackTrace();
			
			try
			{
				System.err.println("Attempting new JMX connection...");
				connection = jmxProvider.getConnection();
			} 
			catch (IOException ioe2) 
			{
				System.err.println(ioe2.getMessage());
			}
		}
		return batchRun;
	}

	/**
	 * Connects lazily on first use; if that fails, the IOException goes to the caller and the next
	 * call tries again.
	 */
	public MBeanServerConnection getConnection() throws IOException
	{
		if(this.connection == null)
		{
			try
			{
				this.connection = jmxProvider.getConnection();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		return this.connection;
	}
	
	public BatchRun getNewBatchRunInstance(int batchRunId)
	{
		return new BatchRun(batchRunId);
	}
	
	public abstract void collectCoherenceMetrics(BatchRun batchRun) throws IOException;
	
	/**
	 * Any of the three JMX exceptions is printed and stops the method before setNodeMetrics, so
	 * the batch gets no node metrics, not even for nodes already read. An IOException propagates
	 * up to run or call, which then reconnect.
	 */
	protected void collectNodeMetrics(BatchRun batchRun, String[] attributes) throws IOException
	{
		HashMap<String,AttributeList> nodeMetrics = new HashMap<String,AttributeList>();
		AttributeList attributeList=null;
		try
		{
			ObjectName node = null;
			if (CollectorUtility.isCMS())
				node = new ObjectName("Coherence:type=Node,cluster=*,member=*,nodeId=*");
			else if (CollectorUtility.isIIOP())
				node = new ObjectName("Coherence:cluster=*,Location=*,type=Node,nodeId=*,member=*");
			else
				node = new ObjectName("Coherence:type=Node,nodeId=*");
		    // With a null query every MBean whose name matches the wildcard pattern is returned,
		    // one per node.
		    Set<ObjectName> objectNames = getConnection().queryNames(node, null);
		    for (ObjectName objectName:objectNames)
	        {
	            // JMX getAttributes returns only the attributes it could read, so a list may be
	            // shorter than the requested array.
	            attributeList = getConnection().getAttributes(objectName,attributes);
	            nodeMetrics.put(objectName.toString(), attributeList);
	        }
		    // iiop names carry Location, cluster and member fields. Rekeying them to the plain
		    // node form lets later merging match the same node across pulls.
		    if (CollectorUtility.isIIOP())
		    	nodeMetrics = filterLocations(nodeMetrics);
		    batchRun.setNodeMetrics(nodeMetrics);
		}
		catch (MalformedObjectNameException e)
		{
			e.printStackTrace();
		}
		catch (InstanceNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ReflectionException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the new key from group 2 of NODE_LOCATION_PATTERN as the node id. For example, if
	 * group 2 captures 3, the key becomes "Coherence:type=Node,nodeId=3". If two names give the
	 * same node id, only one survives, whichever the key set iterates last. Names that do not
	 * match are dropped whenever at least one name matches.
	 */
	private HashMap<String,AttributeList> filterLocations(HashMap<String,AttributeList> nodeMetrics)
	{
		// By filtering the location in IIOP mode, we ensure that the key used for merging one node across two metric pulls is the same.
		HashMap<String,AttributeList> newNodeMetrics = new HashMap<String,AttributeList>();
		Map<String,String> nodeIds = new HashMap<String,String>();
		for (String nodeObjectName: nodeMetrics.keySet())
		{
			Matcher m = CoherenceNode.NODE_LOCATION_PATTERN.matcher(nodeObjectName);
			if (m.matches())
			{
				String nodeId = m.group(2);
				nodeIds.put(String.format("Coherence:type=Node,nodeId=%s",nodeId), nodeObjectName);
			}
			else
				System.err.println(getClass().getCanonicalName() + ":filterLocations No match for " + nodeObjectName);
		}
		// If no name matched, the input map is returned unchanged, so nothing is lost but the keys
		// keep their location fields.
		if (nodeIds.size() > 0)
		{
			for (String key: nodeIds.keySet())
			{
				String nodeObjectName = nodeIds.get(key);
				newNodeMetrics.put(key, nodeMetrics.get(nodeObjectName));
			}
			return newNodeMetrics;
		}
		else
		{
			return nodeMetrics;
		}
	}
	
	/**
	 * Uses groups 1, 3 and 4 of CACHE_LOCATION_PATTERN as service, cache name and node id, and
	 * always writes tier=back. This is the same tier the cache query requests. Duplicates and
	 * unmatched names are handled as in filterLocations.
	 */
	private HashMap<String,AttributeList> filterCacheLocations(HashMap<String,AttributeList> cacheMetrics)
	{
		// By filtering the location in IIOP mode, we ensure that the key used for merging one cache across two metric pulls is the same.
		HashMap<String,AttributeList> newCacheMetrics = new HashMap<String,AttributeList>();
		Map<String,String> cacheNames = new HashMap<String,String>();
		for (String cacheObjectName: cacheMetrics.keySet())
		{
			Matcher m = CoherenceCache.CACHE_LOCATION_PATTERN.matcher(cacheObjectName);
			if (m.matches())
			{
				String serviceName = m.group(1);
				String cacheName = m.group(3);
				String nodeId = m.group(4);
				cacheNames.put(String.format("Coherence:type=Cache,service=%s,name=%s,nodeId=%s,tier=back",serviceName,cacheName,nodeId), cacheObjectName);
			}
			else
				System.err.println(getClass().getCanonicalName() + ":filterCacheLocations No match for " + cacheObjectName);
		}
		if (cacheNames.size() > 0)
		{
			for (String key: cacheNames.keySet())
			{
				String cacheObjectName = cacheNames.get(key);
				newCacheMetrics.put(key, cacheMetrics.get(cacheObjectName));
			}
			return newCacheMetrics;
		}
		else
		{
			return cacheMetrics;
		}
	}
	
	/**
	 * Uses groups 1, 3 and 4 of STORAGE_LOCATION_PATTERN as service, cache and node id to build
	 * the plain StorageManager form. Duplicates and unmatched names are handled as in
	 * filterLocations.
	 */
	private HashMap<String,AttributeList> filterStorageServiceLocations(HashMap<String,AttributeList> storageMetrics)
	{
		// By filtering the location in IIOP mode, we ensure that the key used for merging one storage service across two metric pulls is the same.
		HashMap<String,AttributeList> newStorageMetrics = new HashMap<String,AttributeList>();
		Map<String,String> cacheNames = new HashMap<String,String>();
		for (String storageObjectName: storageMetrics.keySet())
		{
			Matcher m = CoherenceStorage.STORAGE_LOCATION_PATTERN.matcher(storageObjectName);
			if (m.matches())
			{
				String serviceName = m.group(1);
				String cacheName = m.group(3);
				String nodeId = m.group(4);
				cacheNames.put(String.format("Coherence:type=StorageManager,service=%s,cache=%s,nodeId=%s",serviceName,cacheName,nodeId), storageObjectName);
			}
			else
				System.err.println(getClass().getCanonicalName() + ":filterServiceLocations No match for " + storageObjectName);
		}
		if (cacheNames.size() > 0)
		{
			for (String key: cacheNames.keySet())
			{
				String storageObjectName = cacheNames.get(key);
				newStorageMetrics.put(key, storageMetrics.get(storageObjectName));
			}
			return newStorageMetrics;
		}
		else
		{
			return storageMetrics;
		}
	}
	
	/**
	 * serviceName is inserted into the pattern as is, so "*" matches every service. No rekey is
	 * applied here, so keys stay raw ObjectName strings in every mode.
	 */
	protected void collectServiceMetrics(String serviceName, BatchRun batchRun, String[] attributes) throws IOException
	{
		HashMap<String,AttributeList> serviceMetrics = new HashMap<String,AttributeList>();
		AttributeList attributeList=null;
		try
		{
			ObjectName cacheService = null;
			if (CollectorUtility.isCMS())
				cacheService = new ObjectName(String.format("Coherence:type=Service,name=%s,cluster=*,member=*,nodeId=*",serviceName));
			else if (CollectorUtility.isIIOP())
				cacheService = new ObjectName(String.format("Coherence:cluster=*,Location=*,name=%s,type=Service,nodeId=*,member=*",serviceName));
			else
				cacheService = new ObjectName("Coherence:type=Service,name=" + serviceName + ",nodeId=*");
		    
			Set<ObjectName> serviceNames = getConnection().queryNames(cacheService, null);
		    
			for (ObjectName objectName:serviceNames)
	        {
	            attributeList = getConnection().getAttributes(objectName,attributes);
	            serviceMetrics.put(objectName.toString(), attributeList);
	        }
		    
		    // A "*" request goes to the setter that takes the whole map. A named service is stored
		    // under its own name.
		    if ((serviceName!=null) && (serviceName.equals("*")))
		    	batchRun.setServiceMetrics(serviceMetrics);
		    else
		    	batchRun.setServiceMetrics(serviceName, serviceMetrics);
		}
		catch (MalformedObjectNameException e)
		{
			e.printStackTrace();
		}
		catch (InstanceNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ReflectionException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rekeys to the plain service form, or to the cms form when CollectorUtility.isCMS is true.
	 */
	private HashMap<String,AttributeList> filterDistributedServiceLocations(HashMap<String,AttributeList> serviceMetrics)
	{
		// By filtering the location in IIOP mode, we ensure that the key used for merging one service across two metric pulls is the same.
		HashMap<String,AttributeList> newServiceMetrics = new HashMap<String,AttributeList>();
		Map<String,String> serviceNames = new HashMap<String,String>();
		for (String serviceObjectName: serviceMetrics.keySet())
		{
			// Group 2 is taken as the service name and group 3 as the node id. In cms mode the new
			// key keeps the literal cluster=* and member=* text.
			Matcher m = CoherenceService.SERVICE_LOCATION_PATTERN.matcher(serviceObjectName);
			if (m.matches())
			{
				String serviceName = m.group(2);
				String nodeId = m.group(3);
				if (CollectorUtility.isCMS())
					serviceNames.put(String.format("Coherence:type=Service,name=%s,cluster=*,member=*,nodeId=%s",serviceName,nodeId), serviceObjectName);
				else
					serviceNames.put(String.format("Coherence:type=Service,name=%s,nodeId=%s",serviceName,nodeId), serviceObjectName);
			}
			else
				System.err.println(getClass().getCanonicalName() + ":filterDistributedServiceLocations No match for " + serviceObjectName);
		}
		if (serviceNames.size() > 0)
		{
			for (String key: serviceNames.keySet())
			{
				String serviceObjectName = serviceNames.get(key);
				newServiceMetrics.put(key, serviceMetrics.get(serviceObjectName));
			}
			return newServiceMetrics;
		}
		else
		{
			return serviceMetrics;
		}
	}
	
	/**
	 * There is no iiop-specific pattern here, so in iiop mode the cms or plain pattern is queried,
	 * then rekeyed afterwards.
	 */
	protected void collectDistributedServiceMetrics(BatchRun batchRun, String[] attributes) throws IOException
	{
		HashMap<String,AttributeList> serviceMetrics = new HashMap<String,AttributeList>();
		AttributeList attributeList=null;
		try
		{
			ObjectName cacheService = null;
			if (CollectorUtility.isCMS())
				cacheService = new ObjectName("Coherence:type=Service,name=*,cluster=*,member=*,nodeId=*");
			else
				cacheService = new ObjectName("Coherence:type=Service,name=*,nodeId=*");
		    // The server evaluates this query, so only services whose Type attribute matches
		    // "DistributedCache" come back. The value has no wildcard characters, so it must match
		    // exactly.
		    QueryExp qe = Query.match(Query.attr("Type"), Query.value("DistributedCache"));
		    Set<ObjectName> serviceNames = getConnection().queryNames(cacheService, qe);
		    for (ObjectName objectName:serviceNames)
	        {
	            attributeList = getConnection().getAttributes(objectName,attributes);
	            serviceMetrics.put(objectName.toString(), attributeList);
	        }
	    	if (CollectorUtility.isIIOP())
				serviceMetrics = filterDistributedServiceLocations(serviceMetrics);
		    batchRun.setDistributedServiceMetrics(serviceMetrics);
		}
		catch (MalformedObjectNameException e)
		{
			e.printStackTrace();
		}
		catch (InstanceNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ReflectionException e)
		{
			e.printStackTrace();
		}
	}
	
	protected void collectProxyServiceMetrics(BatchRun batchRun, String[] attributes) throws IOException
	{
		HashMap<String,AttributeList> serviceMetrics = new HashMap<String,AttributeList>();
		AttributeList attributeList=null;
		try
		{
			ObjectName cacheService = null;
			if (CollectorUtility.isCMS())
				cacheService = new ObjectName("Coherence:type=Service,name=*,cluster=*,member=*,nodeId=*");
			else
				cacheService = new ObjectName("Coherence:type=Service,name=*,nodeId=*");
		    // Same flow as collectDistributedServiceMetrics, but keeps only services whose Type is
		    // "Proxy". The results are rekeyed by the same service filter.
		    QueryExp qe = Query.match(Query.attr("Type"), Query.value("Proxy"));
		    Set<ObjectName> serviceNames = getConnection().queryNames(cacheService, qe);
		    for (ObjectName objectName:serviceNames)
	        {
	            attributeList = getConnection().getAttributes(objectName,attributes);
	            serviceMetrics.put(objectName.toString(), attributeList);
	        }
	    	if (CollectorUtility.isIIOP())
				serviceMetrics = filterDistributedServiceLocations(serviceMetrics);
		    batchRun.setProxyServiceMetrics(serviceMetrics);
		}
		catch (MalformedObjectNameException e)
		{
			e.printStackTrace();
		}
		catch (InstanceNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ReflectionException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The connection is fetched once and reused for every MBean in this call, unlike the other
	 * helpers, which call getConnection for each access.
	 */
	protected void collectCacheMetrics(String serviceName, String cacheName, BatchRun batchRun, String... attributes) throws IOException
	{
		HashMap<String,AttributeList> cacheMetrics = new HashMap<String,AttributeList>();
		AttributeList attributeList=null;
		try
		{
			MBeanServerConnection mbeanConnection = getConnection();
			
			ObjectName cache = null;
			
			if (CollectorUtility.isCMS())
				cache = new ObjectName(String.format("Coherence:type=Cache,service=%s,name=%s,cluster=*,member=*,nodeId=*,tier=back",serviceName,cacheName));
			else if (CollectorUtility.isIIOP())
				cache = new ObjectName(String.format("Coherence:Location=*,nodeId=*,type=Cache,cluster=*,service=%s,member=*,name=%s,tier=back",serviceName,cacheName));
			else 
				cache = new ObjectName(String.format("Coherence:type=Cache,service=%s,name=%s,nodeId=*,tier=back",serviceName,cacheName));
			
		    Set<ObjectName> objectNames = mbeanConnection.queryNames(cache, null);
		    
		    for (ObjectName objectName:objectNames)
	        {
	            attributeList = mbeanConnection.getAttributes(objectName,attributes);
	            cacheMetrics.put(objectName.toString(), attributeList);
	        }
		    
		    if (CollectorUtility.isIIOP())
		    	cacheMetrics = filterCacheLocations(cacheMetrics);
		    
		    // For "*", results are split per cache so that each setCacheMetrics call gets one
		    // cache's per-node map. For example, caches a and b on nodes 1 and 2 give four keys,
		    // grouped as a with two entries and b with two entries.
		    if (cacheName.equals("*"))
		    {
		    	HashMap<String,HashMap<String,AttributeList>> metaCacheMetrics = new HashMap<String,HashMap<String,AttributeList>>();
		    	for (String cacheObjectName: cacheMetrics.keySet())
		    	{
		    		// The grouping key is the cache name parsed from the ObjectName string, which
		    		// after an iiop rekey is the plain back-tier form.
		    		String singleCacheName = CoherenceCache.extractCacheNameFromObjectName(cacheObjectName);
		    		if (metaCacheMetrics.get(singleCacheName) == null)
		    		{
		    			HashMap<String,AttributeList> newCacheMetrics = new HashMap<String,AttributeList>();
		    			newCacheMetrics.put(cacheObjectName, cacheMetrics.get(cacheObjectName));
		    			metaCacheMetrics.put(singleCacheName, newCacheMetrics);
		    		}
		    		else
		    		{
		    			HashMap<String,AttributeList> newCacheMetrics = metaCacheMetrics.get(singleCacheName);
		    			newCacheMetrics.put(cacheObjectName, cacheMetrics.get(cacheObjectName));
		    			metaCacheMetrics.put(singleCacheName, newCacheMetrics);
		    		}
		    	}
		    	for (String key: metaCacheMetrics.keySet())
		    		batchRun.setCacheMetrics(key, metaCacheMetrics.get(key));
		    }
		    else
		    {
		    	batchRun.setCacheMetrics(cacheName, cacheMetrics);
		    }
		}
		catch (MalformedObjectNameException e)
		{
			e.printStackTrace();
		}
		catch (InstanceNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ReflectionException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other helpers, this one stores a single AttributeList, not a map keyed by
	 * ObjectName.
	 */
	protected void collectClusterMetrics(BatchRun batchRun, String[] attributes) throws IOException
	{
		AttributeList attributeList=null;
		try
		{
			ObjectName cluster = null;
			if (CollectorUtility.isIIOP())
				cluster = new ObjectName("Coherence:Location=*,type=Cluster");
			else	
				cluster = new ObjectName("Coherence:type=Cluster");
		    Set<ObjectName> objectNames = getConnection().queryNames(cluster, null);
		    for (ObjectName objectName:objectNames)
	        {
	            // Each pass overwrites attributeList, so with several Cluster MBeans only the one
	            // iterated last is stored. With none, null is passed to setClusterMetrics.
	            attributeList = getConnection().getAttributes(objectName,attributes);
	        }
		    batchRun.setClusterMetrics(attributeList);
		}
		catch (MalformedObjectNameException e)
		{
			e.printStackTrace();
		}
		catch (InstanceNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ReflectionException e)
		{
			e.printStackTrace();
		}
	}
	
	protected void collectStorageMetrics(String serviceName, String cacheName, BatchRun batchRun, String... attributes) throws IOException
	{
		HashMap<String,AttributeList> storageMetrics = new HashMap<String,AttributeList>();
		AttributeList attributeList=null;
		try
		{
			ObjectName storage = null;
			
			// Only cms and plain patterns exist here, so iiop mode queries one of these and then
			// rekeys the results.
			if (CollectorUtility.isCMS())
				storage = new ObjectName(String.format("Coherence:type=StorageManager,service=%s,cache=%s,cluster=*,member=*,nodeId=*",serviceName,cacheName));
			else	
				storage = new ObjectName(String.format("Coherence:type=StorageManager,service=%s,cache=%s,nodeId=*",serviceName,cacheName));
		    Set<ObjectName> objectNames = getConnection().queryNames(storage, null);
		    for (ObjectName objectName:objectNames)
	        {
	            attributeList = getConnection().getAttributes(objectName,attributes);
	            storageMetrics.put(objectName.toString(), attributeList);
	        }
	    	if (CollectorUtility.isIIOP())
		    	storageMetrics = filterStorageServiceLocations(storageMetrics);
		    
		    // For "*", results are grouped per cache name as in collectCacheMetrics, here parsed
		    // by CoherenceStorage, and each group is stored separately.
		    if (cacheName.equals("*"))
		    {
		    	HashMap<String,HashMap<String,AttributeList>> metaCacheMetrics = new HashMap<String,HashMap<String,AttributeList>>();
		    	for (String cacheObjectName: storageMetrics.keySet())
		    	{
		    		String singleCacheName = CoherenceStorage.extractCacheNameFromObjectName(cacheObjectName);
		    		if (metaCacheMetrics.get(singleCacheName) == null)
		    		{
		    			HashMap<String,AttributeList> newCacheMetrics = new HashMap<String,AttributeList>();
		    			newCacheMetrics.put(cacheObjectName, storageMetrics.get(cacheObjectName));
		    			metaCacheMetrics.put(singleCacheName, newCacheMetrics);
		    		}
		    		else
		    		{
		    			HashMap<String,AttributeList> newCacheMetrics = metaCacheMetrics.get(singleCacheName);
		    			newCacheMetrics.put(cacheObjectName, storageMetrics.get(cacheObjectName));
		    			metaCacheMetrics.put(singleCacheName, newCacheMetrics);
		    		}
		    	}
		    	for (String key: metaCacheMetrics.keySet())
		    		batchRun.setStorageMetrics(key, metaCacheMetrics.get(key));
		    }
		    else
		    {
		    	batchRun.setStorageMetrics(cacheName, storageMetrics);
		    }
		}
		catch (MalformedObjectNameException e)
		{
			e.printStackTrace();
		}
		catch (InstanceNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ReflectionException e)
		{
			e.printStackTrace();
		}
	}

}
