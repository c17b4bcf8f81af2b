/*
 * Pairs a parsed command frame with its mnemonic and, once it is set, the Response that answered
 * it.
 */
package com.wn.retail.dal.skh300.ibutton.message;

import jpos.JposConst;
import jpos.JposException;

public class Command 
    extends 
    StandardMessage {
  
  private final String mnemonic;
  /**
   * Stays null until setResponse is called.
   */
  private Response response = null;
  
  /**
   * The superclass parses the frame and checks its LRC first, so a bad frame fails before the
   * mnemonic is checked; a null or empty mnemonic throws JPOS_E_ILLEGAL.
   */
  public Command(String mnemonic, byte[] data) throws JposException {
    super(true, data);
    if(mnemonic==null || mnemonic.length()==0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
                              "Cannot call constructor for Command("+mnemonic+",..,): invalid mnemonic!");
    }
    this.mnemonic=mnemonic;
  }
  
  public String getMnemonic() {
    return mnemonic;
  }

  public void setResponse(Response rsp) {
    this.response = rsp;
  }

  public Response getResponse() {
    return response;
  } 
  
  @Override
  public String toString() {
    return new StringBuffer().append("[").append(mnemonic).append(":").append(super.toString()).append("]").toString();
  }  
  
  
}
