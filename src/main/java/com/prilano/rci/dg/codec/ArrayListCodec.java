/*
 * Coherence POF codec that reads a collection field into a new ArrayList and writes any Collection
 * value as a POF collection at the given index.
 */
package com.prilano.rci.dg.codec;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.reflect.Codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ArrayListCodec<T> implements Codec {
	public Object decode(PofReader in, int index) throws IOException  {
		return in.readCollection(index, new ArrayList<T>());
	}

	public void encode(PofWriter out, int index, Object value)
			throws IOException {
		out.writeCollection(index, (Collection)value);
	}
}
