/*
 * Parses a received frame as a response, which has no command byte, so its length field starts
 * right after the first frame byte.
 */
package com.wn.retail.dal.skh300.ibutton.message;

import jpos.JposException;

public class Response 
    extends 
    StandardMessage {
  
  public static final String SVN_REVISION = "$Revision: 11948 $";
  public static final String SVN_DATE = "$LastChangedDate:: 2013-06-27 16:38:48#$";
  
  /**
   * Uses the whole array length as the sequence length.
   */
  public Response(byte[] dataSequence) throws JposException {
    this(dataSequence, dataSequence.length);
  }
  
  public Response(byte[] sequence, int sequenceLength) throws JposException {
    super(false, sequence, sequenceLength);
  }  
}
