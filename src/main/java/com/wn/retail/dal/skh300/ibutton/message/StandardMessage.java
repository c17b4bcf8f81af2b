/*
 * Parses a length-prefixed frame into its parts and checks its LRC, for both outgoing commands and
 * incoming responses. The first byte gives the frame length, and the next frameLength bytes are
 * kept as responseBytes. Within responseBytes, a two-byte big-endian field gives the data length
 * and the last byte is the LRC. A command frame carries one extra command byte before that field,
 * which shifts every later offset by one. All parsing happens in the constructor, and the getters
 * only return what it stored.
 */
package com.wn.retail.dal.skh300.ibutton.message;

import com.wn.retail.jpos113base.utils.ByteArrayConverter;

import jpos.JposConst;
import jpos.JposException;

public class StandardMessage {
  
  public static final String SVN_REVISION = "$Revision: 12078 $";
  public static final String SVN_DATE = "$LastChangedDate:: 2013-07-05 14:00:44#$";
  
  public static byte  STX               = 0x02;
  /**
   * Caps both the passed sequence length and the frame length byte, and sizes the buffer a command
   * copies its sequence into.
   */
  public static int   MESSAGE_LENGTH    = 64;  
  
  private byte          frameLength     = (byte)0;
  private byte []       cmd_byte        = null;
  private byte []       responseBytes   = null;
  private int           apdu_len        = 0;
  private byte []       data            = null;
  private byte          lrc;
  private byte []       sequence        = null;
     
  public StandardMessage(boolean isCommand, byte[] dataSequence) throws JposException {
    this(isCommand, dataSequence, dataSequence.length);
  }

  public StandardMessage(boolean isCommand, byte[] sequence, int sequenceLength)  throws JposException {    
    int offset=0;
    
    if(sequence==null) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 
          "Cannot call constructor for StandardMessage(..,"+sequenceLength+"): sequence cannot be null!");
    }
    // This check uses the passed sequenceLength rather than sequence.length; frameLength is then
    // checked on its own against the same limit.
    if(sequenceLength>MESSAGE_LENGTH) {
      // sequence length exceeds max. message length
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 
          "Cannot call constructor for StandardMessage(..,"+sequenceLength+"): invalid sequenceLength! sequence.length>"+MESSAGE_LENGTH);
    } else {
      frameLength = sequence[0];
      if( frameLength>MESSAGE_LENGTH ) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "Cannot call constructor for StandardMessage(..,"+sequenceLength+"): invalid response! frameLength="+frameLength+">"+MESSAGE_LENGTH);
      }
      // responseBytes leaves out the length byte itself: with sequence {5, a, b, c, d, e},
      // responseBytes is {a, b, c, d, e}.
      responseBytes = new byte[frameLength];
      System.arraycopy(sequence, 1, responseBytes, 0, frameLength);
      if(!isCommand) {
        // message is a response 
        cmd_byte = null;
        // A response keeps a reference to the caller's array, so later changes to that array show
        // through getSequence.
        this.sequence = sequence;        
      } else {
        // message is a command
        cmd_byte = new byte[1];
        // The command byte sits at index 1, and offset 1 moves the length field to indices 2 and 3
        // and the data start to index 4.
        cmd_byte[0] = responseBytes[1];
        offset=1;
        // A command copies the caller's bytes into a fresh buffer of MESSAGE_LENGTH bytes.
        this.sequence = new byte[MESSAGE_LENGTH];
        System.arraycopy(sequence, 0, this.sequence, 0, sequence.length);
      }
      // Example for a response: responseBytes {0x10, 0x00, 0x01, 0x41, 0x50} gives apdu_len 1 and
      // data {0x41}.
      apdu_len = translateBytesToInt(responseBytes[1+offset], responseBytes[2+offset]);
      // With a zero length, data stays null. A command's data follows its command byte.
      if(apdu_len>0) {
        data = new byte[apdu_len];
        System.arraycopy(responseBytes, 3+offset, data, 0, apdu_len);
      }
      // Continuing that example, the LRC is 0x10^0x00^0x01^0x41 = 0x50, which matches the last
      // byte, so the frame is accepted. Any mismatch throws JPOS_E_ILLEGAL with both values in
      // hex.
      lrc = calculateLRC(responseBytes);
      if(lrc!=responseBytes[responseBytes.length-1]) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "Cannot call constructor for StandardMessage(..,"+sequenceLength+"): invalid LRC! LRC should be"
                +ByteArrayConverter.byteToHexString(lrc)+", but got "
                +ByteArrayConverter.byteToHexString(responseBytes[responseBytes.length-1]));
      }
    } 
  }

  public final byte getFrameLength() {
    return frameLength;
  }  
  
  public final byte[] getResponseBytes() {
    return responseBytes;
  }
  
  public final int getApdu_len() {
    return apdu_len;
  }

  public final byte[] getData() {
    return data;
  }

  public final byte getLrc() {
    return lrc;
  }
  
  public final byte[] getSequence() {
    return sequence;
  } 
    
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("StandardMessage: ");
    // Prints frameLength bytes of responseBytes and apdu_len bytes of data as hex, one field per
    // line.
    sb.append(ByteArrayConverter.byteArrayToHexString(getResponseBytes(),getFrameLength())).append("\r\n");
    sb.append("  CMD_BYTE = ").append(ByteArrayConverter.byteArrayToHexString(cmd_byte,1)).append("\r\n");
    sb.append("  APDU_LEN = ").append(apdu_len).append("\r\n");
    sb.append("  Data = ").append(ByteArrayConverter.byteArrayToHexString(getData(),apdu_len)).append("\r\n");
    sb.append("  LRC = ").append(ByteArrayConverter.byteToHexString(getLrc())).append("\r\n");
    return sb.toString();
  }

  //  ===========================================================================
  //  private methods
  //  ===========================================================================
  private static byte calculateLRC(byte[] byteArray) {
    // XORs every byte from index 0 up to but not including the last one, so the stored LRC byte is
    // not part of its own checksum.
    byte result = byteArray[0];
    for(int i=1; i<(byteArray.length-1); i++) {
      result = (byte) (result ^ byteArray[i]);
    }
    return result;
  }

  /**
   * Two bytes, high byte first, become an unsigned value from 0 to 65535; for example, 0x01 and
   * 0x02 give 258.
   */
  private static int translateBytesToInt(byte highByte, byte lowByte)  {
    return translateBytesToInt((byte)0, (byte)0, highByte, lowByte);
  }

  private static int translateBytesToInt(byte b0, byte b1, byte b2, byte b3) {
    // Masking with 0xFF stops sign extension, so a byte 0x80 counts as 128 rather than -128.
    return ((0xFF & b0) << 24
        | (0xFF & b1) << 16
        | (0xFF & b2) << 8
        | 0xFF & b3);
  }
  
}
