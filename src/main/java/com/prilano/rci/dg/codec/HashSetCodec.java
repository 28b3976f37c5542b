/*
 * Coherence POF codec that reads a collection field into a new HashSet, so equal elements
 * collapse, and writes any Collection value at the given index.
 */
package com.prilano.rci.dg.codec;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.reflect.Codec;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

public class HashSetCodec<T> implements Codec {
	public Object decode(PofReader in, int index) throws IOException  {
		return in.readCollection(index, new HashSet<T>());
	}
	public void encode(PofWriter out, int index, Object value) throws IOException {
		out.writeCollection(index, (Collection)value);
	}
}
