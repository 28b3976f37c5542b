/*
 * Fixes the element type to Integer, giving a non-generic codec class.
 */
package com.prilano.rci.dg.codec;

public class IntegerArrayListCodec extends ArrayListCodec<Integer> {

}
