package com.tangosol.net.cache;

import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.SafeHashMap;
import com.tangosol.util.WrapperObservableMap;

import java.util.Collection;

/**
* A common, thread-safe implementation of the ConfigurableCacheMap
* interface that does not evict, regardless of how many resources it
* consumes.
*/
public class SafeConfigurableCacheMap
        extends WrapperObservableMap
        implements ConfigurableCacheMap
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a thread-safe ConfigurableCacheMap with no eviction.
    */
    public SafeConfigurableCacheMap()
        {
        // A factor of one means one reported unit per byte.
        this("1");
        }

    /**
    * Construct a thread-safe ConfigurableCacheMap with no eviction.
    *
    * @param sUnitFactor  the unit factor, as a memory size string
    */
    public SafeConfigurableCacheMap(String sUnitFactor)
        {
        // The parsed memory size is narrowed to int, so the factor must fit in an int. The wrapped
        // map is always a WrappedSafeHashMap, which the casts in getUnits, getUnitFactor and
        // getCacheEntry rely on.
        super(new WrappedSafeHashMap((int) Base.parseMemorySize(sUnitFactor)));

        // Statistics are switched on so hit, miss and put counts are available for this cache.
        setCollectStats(true);
        }


    // ----- ConfigurableCacheMap methods -----------------------------------

    /**
    * Return the current amount of memory used by this cache.
    *
    * @return the current amount of memory used by this cache, in the units
    *         used by the cache for capacity constraints
    */
    public int getUnits()
        {
        return ((WrappedSafeHashMap) getMap()).getUnits();
        }

    /**
    * Return the capacity of the cache in terms of units until the high units
    * prune is triggered. Unlimited as this cache does not prune.
    *
    * @return the high unit limit for the cache
    */
    public int getHighUnits()
        {
        // The maximum int is reported so that a high-units check against this cache can never be
        // reached.
        return Integer.MAX_VALUE;
        }

    /**
    * Not supported; this is a no-op.
    *
    * @param cMax  the maximum number of units to cache
    */
    public void setHighUnits(int cMax)
        {
        // a no-op
        }

    /**
    * Return the number of units to which the cache will prune when it
    * reaches its limit. Zero as this cache does not prune.
    *
    * @return the low unit limit for the cache
    */
    public int getLowUnits()
        {
        return 0;
        }

    /**
    * Not supported; this is a no-op.
    *
    * @param cUnits  the low number of units at which to stop pruning
    */
    public void setLowUnits(int cUnits)
        {
        // a no-op
        }

    /**
    * Return the conversion factor between internal units and bytes.
    *
    * @return the units-to-bytes factor
    */
    public int getUnitFactor()
        {
        return ((WrappedSafeHashMap) getMap()).getUnitFactor();
        }

    /**
    * Not supported; this is a no-op.
    *
    * @param nFactor  the factor for converting units to bytes
    */
    public void setUnitFactor(int nFactor)
        {
        // a no-op
        }


    // ----- Map interface --------------------------------------------------

    /**
    * Not supported; this cache never evicts, so this is a no-op.
    *
    * @param oKey key whose mapping would be evicted
    */
    @SuppressWarnings("unchecked")
    public void evict(Object oKey)
        {
        ; // a no-op
        }

    /**
    * Not supported; this cache never evicts, so this is a no-op.
    */
    public void evictAll(Collection colKeys)
        {
        ; // a no-op
        }

    /**
    * Not supported; this cache never evicts, so this is a no-op.
    */
    public void evict()
        {
        ; // a no-op
        }

    /**
    * Not supported.
    *
    * @return null as there is no EvictionApprover set
    */
    public EvictionApprover getEvictionApprover()
        {
        return null;
        }

    /**
    * Not supported; this is a no-op.
    *
    * @param approver the eviction approver for this ConfigurableCacheMap
    */
    public void setEvictionApprover(EvictionApprover approver)
        {
        // a no-op
        }

    /**
    * Not supported.
    *
    * @return zero as it doesn't support expiry
    */
    public int getExpiryDelay()
        {
        return 0;
        }

    /**
    * Not supported; this is a no-op.
    *
    * @param cMillis  the number of milliseconds for which an entry in this
    *                 cache is valid, or zero if entries do not require an
    *                 age-based expiry policy
    */
    public void setExpiryDelay(int cMillis)
        {
        // a no-op
        }

    /**
    * Not supported.
    *
    * @return zero as it doesn't support expiry
    */
    public long getNextExpiryTime()
        {
        return 0L;
        }

    /**
    * Return a ConfigurableCacheMap.Entry associated with a key in this map.
    *
    * @param oKey  the key whose mapping is to be returned
    *
    * @return the ConfigurableCacheMap entry that corresponds to the specified
    *         key, or null if the entry does not exist in the map
    */
    @SuppressWarnings("unchecked")
    public ConfigurableCacheMap.Entry getCacheEntry(Object oKey)
        {
        // Every entry is created by instantiateEntry, so the cast holds. A missing key yields
        // null, and casting null is harmless.
        return (ConfigurableCacheMap.Entry) ((WrappedSafeHashMap) getMap()).getEntry(oKey);
        }


    // ----- optional ConfigurableCacheMap methods --------------------------

    /**
    * Not supported.
    *
    * @return null as there is no eviction policy
    */
    public EvictionPolicy getEvictionPolicy()
        {
        return null;
        }

    /**
    * Not supported; this is a no-op.
    *
    * @param policy  the eviction policy for this ConfigurableCacheMap
    */
    public void setEvictionPolicy(EvictionPolicy policy)
        {
        // a no-op
        }

    /**
    * Retrieve the UnitCalculator.
    *
    * @return the calculator
    */
    public UnitCalculator getUnitCalculator()
        {
        return UNIT_CALCULATOR;
        }

    /**
    * Not supported; this is a no-op.
    *
    * @param calculator  the UnitCalculator
    */
    public void setUnitCalculator(UnitCalculator calculator)
        {
        // a no-op
        }

    // ----- public methods -------------------------------------------------

    /**
    * Associates the specified value with the specified key in this map.
    * If the map previously contained a mapping for this key, the old
    * value is replaced. The expiry is ignored.
    *
    * @param oKey key with which the specified value is to be associated
    * @param oValue value to be associated with the specified key
    * @param cMillis time in milliseconds before expiring (ignored)
    *
    * @return previous value associated with specified key, or <tt>null</tt>
    *         if there was no mapping for the key.
    *
    * @see #get(Object)
    */
    @SuppressWarnings("unchecked")
    public Object put(Object oKey, Object oValue, long cMillis)
        {
        // The expiry argument is dropped, so entries put this way never expire.
        return this.put(oKey, oValue);
        }

    // ----- inner class: WrappedSafeHashMap --------------------------------

    /**
    * A SafeHashMap implementation that reports cache entry sizes in terms of
    * units.
    */
    protected static class WrappedSafeHashMap
            extends SafeHashMap
        {
        // ----- constructors -----------------------------------------------

        /**
        * Create a new WrappedSafeHashMap.
        *
        * @param nUnitFactor  the number of bytes per reported unit
        */
        protected WrappedSafeHashMap(int nUnitFactor)
            {
            m_nUnitFactor = nUnitFactor;
            }

        // ----- cache statistics -------------------------------------------

        /**
        * Report the size of the cache in terms of number of units
        * currently being used.
        *
        * @return the size of the cache in terms of number of units
        */
        public int getUnits()
            {
            // The running total is kept in bytes and converted here to units of m_nUnitFactor
            // bytes. With a factor of 1024, for example, the total is reported in kilobyte units.
            return OldCache.toExternalUnits(m_cCurUnits, m_nUnitFactor);
            }

        /**
        * Report the unit factor.
        *
        * @return the unit factor
        */
        public int getUnitFactor()
            {
            return m_nUnitFactor;
            }

        // ----- overrides --------------------------------------------------

        /**
        * {@inheritDoc}
        */
        public Entry getEntry(Object oKey)
            {
            return (Entry) super.getEntry(oKey);
            }

        /**
        * {@inheritDoc}
        */
        public synchronized Object remove(Object oKey)
            {
            // The entry is looked up before removal, because once super.remove unlinks it, its
            // size can no longer be found by key.
            Entry entry   = getEntry(oKey);

            Object oPrev = super.remove(oKey);
            // Units are subtracted only when the key was mapped, even to a null value, so removing
            // an absent key leaves the total unchanged.
            if (entry != null)
                {
                adjustUnits(-entry.getUnits());
                }

            return oPrev;
            }

        /**
        * {@inheritDoc}
        */
        protected synchronized void removeEntryInternal(SafeHashMap.Entry entry)
            {
            // The subclass entry is fetched by key before the base class unlinks it, so its size
            // can still be read afterwards. It is null if the key is no longer mapped.
            Entry entryThis = getEntry(entry.getKey());

            super.removeEntryInternal(entry);

            if (entryThis != null)
                {
                adjustUnits(-entryThis.getUnits());
                }
            }

        /**
        * Adjust the units.
        *
        * @param cDelta  the number of units to adjust the cache side by
        */
        protected synchronized void adjustUnits(int cDelta)
            {
            // The total is a long, so adding many int-sized entries does not overflow. All callers
            // hold the map monitor, which keeps the total consistent with the map contents.
            m_cCurUnits += cDelta;
            }

        /**
         * Every entry the base map creates is this subclass, which is how onAdd and setValue keep
         * the unit total in step.
         */
        protected Entry instantiateEntry()
            {
            return new Entry();
            }
            
        // ----- inner class: Entry -----------------------------------------

        /**
        * A cache entry that reports its size in terms of units.
        */
        protected class Entry
                extends SafeHashMap.Entry
                implements ConfigurableCacheMap.Entry
            {
            /**
            * {@inheritDoc}
            */
            public Object setValue(Object oValue)
                {
                Object oValuePrev;

                // The lock is the same monitor as the synchronized map methods, so the value swap
                // and the unit change are not interleaved with a removal or another replacement.
                synchronized (WrappedSafeHashMap.this)
                    {
                    // The size of the old value is taken before the value is replaced. After the
                    // replacement, getUnits reports the new size.
                    int cUnitsPrev = UNIT_CALCULATOR.calculateUnits(
                            getKey(), getValue());
                    oValuePrev = super.setValue(oValue);
                    // Only the difference is applied. An entry growing from 96 to 160 units adds
                    // 64 units.
                    adjustUnits(getUnits() - cUnitsPrev);
                    }

                return oValuePrev;
                }

            /**
            * {@inheritDoc}
            */
            public void touch()
                {
                }

            /**
            * {@inheritDoc}
            */
            public int getTouchCount()
                {
                // Access is never tracked, because nothing in this cache evicts by use.
                return 0;
                }

            /**
            * {@inheritDoc}
            */
            public long getLastTouchMillis()
                {
                return 0L;
                }

            /**
            * Not supported.
            *
            * @return zero as it doesn't support expiry
            */
            public long getExpiryMillis()
                {
                return 0L;
                }

            /**
            * Not supported; this is a no-op.
            *
            * @param lMillis  the expiry time (ignored)
            */
            public void setExpiryMillis(long lMillis)
                {
                // no-op
                }

            /**
            * {@inheritDoc}
            */
            public int getUnits()
                {
                // Units are never stored on the entry. They are recomputed from the current key
                // and value on every call, which is why setUnits has no effect.
                return UNIT_CALCULATOR.calculateUnits(getKey(), getValue());
                }

            /**
            * Not supported; units are always calculated.
            */
            public void setUnits(int cUnits)
                {
                // a no-op
                }

            /**
            * {@inheritDoc}
            */
            protected void onAdd()
                {
                synchronized (WrappedSafeHashMap.this)
                    {
                    // A new entry adds its full size once, and later changes go through setValue
                    // as deltas.
                    adjustUnits(getUnits());
                    }
                }
            }

        // ----- data members ----------------------------------------------

        /**
        * The number of bytes per reported unit.
        */
        protected int m_nUnitFactor = 1;

        /**
        * Current number of units.
        */
        protected long m_cCurUnits;
        }


    // ----- data members --------------------------------------------------

    /**
    * Shared UnitCalculator instance that computes a size of an entry in
    * bytes.
    */
    protected static ConfigurableCacheMap.UnitCalculator UNIT_CALCULATOR
            = new SimpleMemoryCalculator()
        {
        public int calculateUnits(Object oKey, Object oValue)
            {
            try
                {
                // The fixed overhead is the shallow size of one map entry plus two Binary objects,
                // one for the key and one for the value.
                int cb = (int) SIZE_SHM_ENTRY
                         + 2 * (int) SIZE_BINARY;

                if (oKey != null)
                    {
                    // Keys and values must be Binary. A null key or value adds only the fixed
                    // overhead.
                    cb += ((Binary) oKey).length();
                    }

                if (oValue != null)
                    {
                    cb += ((Binary) oValue).length();
                    }

                // The byte total is rounded by padMemorySize before it is returned.
                return padMemorySize(cb);
                }
            catch (ClassCastException e)
                {
                // A key or value that is not Binary makes the cast fail, and the failure is
                // reported as an illegal argument naming both objects.
                throw new IllegalArgumentException("Unsupported key or value: Key="
                    + oKey + ", Value=" + oValue);
                }
            }

        /**
        * The basic size of the cache map entry.
        */
        protected final int SIZE_SHM_ENTRY =
                calculateShallowSize(WrappedSafeHashMap.Entry.class);
        };
    }
