/*
 * Fixes the element type to Long, giving a non-generic codec class.
 */
package com.prilano.rci.dg.codec;

public class LongArrayListCodec extends ArrayListCodec<Long> {

}
