/*
 * Runs the generic daily aggregate report with a filter that passes only cache names ending in
 * "VBO", whatever the service name.
 */
package com.valmetro.dg.jmx.script;

public class VBODailyAggregateReport extends GenericCacheDailyAggregateReport
{
   public static void main (String[] args) 
   {
      VBODailyAggregateReport dar = new VBODailyAggregateReport();
      dar.execute(args);
   }

   @Override
   protected boolean evalFilteringCondition (String cacheName, String cacheServiceName)
   {
       return cacheName.endsWith("VBO");
   }
}
