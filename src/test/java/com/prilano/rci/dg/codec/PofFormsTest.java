/*
 * Serializes objects to a POF Binary and back with one shared ConfigurablePofContext. The tests
 * check that the custom collection codecs choose the decoded collection classes, and that the
 * backup task and result classes keep their fields. All tests go through the roundTrip helper.
 */
package com.prilano.rci.dg.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.rci.dg.tools.backup.ExportImportCallableResult;
import com.prilano.rci.dg.tools.backup.PartitionedCacheExportInvocable;
import com.prilano.rci.dg.tools.backup.PartitionedCacheImportInvocable;
import com.tangosol.io.pof.ConfigurablePofContext;
import com.tangosol.io.pof.annotation.Portable;
import com.tangosol.io.pof.annotation.PortableProperty;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

/**
 * POF round trips through a ConfigurablePofContext made from test-pof-config.xml.
 */
class PofFormsTest {
    private static final ConfigurablePofContext CONTEXT = new ConfigurablePofContext("test-pof-config.xml");

    @Portable
    public static class Customer {
        /**
         * The declared field types are interfaces, so the codec named here decides which concrete
         * class is built on read.
         */
        @PortableProperty(value = 0, codec = StringArrayListCodec.class)
        public List<String> names;
        @PortableProperty(value = 1, codec = HashSetCodec.class)
        public Collection<Long> ids;
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T value) {
        // Writes and reads with the same context; the unchecked cast returns the argument's static
        // type.
        return (T) ExternalizableHelper.fromBinary(ExternalizableHelper.toBinary(value, CONTEXT), CONTEXT);
    }

    @Test
    void codecsDecodeCollectionsIntoArrayListAndHashSet() {
        Customer customer = new Customer();
        // A LinkedList with a duplicate "b" must come back as an ArrayList that keeps both the
        // order and the duplicate.
        customer.names = new LinkedList<String>(List.of("b", "a", "b"));
        // A TreeSet goes in and a HashSet must come out; Set equality ignores order, so only the
        // content is compared.
        customer.ids = new TreeSet<Long>(Set.of(3L, 1L));
        Customer back = roundTrip(customer);
        assertEquals(ArrayList.class, back.names.getClass());
        assertEquals(List.of("b", "a", "b"), back.names);
        assertEquals(HashSet.class, back.ids.getClass());
        assertEquals(Set.of(1L, 3L), back.ids);
    }

    @Test
    void backupTasksAndResultsReadBackWhatTheyWrote() {
        // Collecting all five getters into one list compares every field in a single assertion.
        ExportImportCallableResult success = roundTrip(ExportImportCallableResult.successfulImport("orders", 2, "/x/orders_2.ser", 7, 15L));
        assertEquals(List.of("orders", 2, "/x/orders_2.ser", 7, 15L), List.of(success.getCacheName(), success.getMemberId(),
                success.getFilePath(), success.getNumberOfEntries(), success.getExecutionTime()));
        assertTrue(success.wasImport() && success.wasSuccess());
        ExportImportCallableResult failure = roundTrip(ExportImportCallableResult.failedExport("orders", 1, "/x/orders_1.ser",
                new ExecutionException(new IllegalStateException("disk full"))));
        // The wrapped exception must not stop serialization, and only the kind and the success
        // flag are checked.
        assertTrue(failure.wasExport());
        assertFalse(failure.wasSuccess());

        PartitionedCacheExportInvocable export = new PartitionedCacheExportInvocable("orders", "DistributedCache", "/x", 3);
        Binary exportForm = ExternalizableHelper.toBinary(export, CONTEXT);
        // No getters are used for the tasks, so the read copy is serialized again and compared
        // byte for byte; a field lost on read would change the second Binary.
        assertEquals(exportForm, ExternalizableHelper.toBinary(roundTrip(export), CONTEXT));
        PartitionedCacheImportInvocable importTask = new PartitionedCacheImportInvocable("DistributedCache", 2, 500);
        importTask.addFilePath("/x/orders_1.ser");
        // Two paths check that the file list round-trips with more than one element.
        importTask.addFilePath("/x/customer_orders_2.ser");
        Binary importForm = ExternalizableHelper.toBinary(importTask, CONTEXT);
        assertEquals(importForm, ExternalizableHelper.toBinary(roundTrip(importTask), CONTEXT));
    }
}
