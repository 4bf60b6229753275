/*
 * Produces random tokens by drawing numBits bits from a SecureRandom and writing them in base 32,
 * with 130 bits by default.
 */
package com.telbetra.core;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomString {
	  private int numBits;
	  private SecureRandom random;
	  
	  public RandomString() {
		  numBits = 130;
		  random = new SecureRandom();
	  }
	  
	  public RandomString(int numBits) {
		  this.numBits = numBits;
		  random = new SecureRandom();
	  }
	  
	  public String getNext() {
		  // Leading zero bits vanish, so 130 bits gives at most 26 characters and sometimes fewer.
		  return new BigInteger(numBits, random).toString(32);
	  }
}
