/*
 * Fixes the element type to String, giving a non-generic codec class.
 */
package com.prilano.rci.dg.codec;

public class StringArrayListCodec extends ArrayListCodec<String> {

}
