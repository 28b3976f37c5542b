/*
 * Runs the generic daily aggregate report on every cache except those ending in "VBO" or starting
 * with "Name", whatever the service.
 */
package com.valmetro.dg.jmx.script;

public class VDCDailyAggregateReport extends GenericCacheDailyAggregateReport
{
   public static void main (String[] args) 
   {
      VDCDailyAggregateReport dar = new VDCDailyAggregateReport();
      dar.execute(args);
   }

   @Override
   protected boolean evalFilteringCondition (String cacheName, String cacheServiceName)
   {
       // "Orders" passes; "OrdersVBO" and "NameIndex" are both rejected.
       return !cacheName.endsWith("VBO") && !cacheName.startsWith("Name")  ; 
   }
}
