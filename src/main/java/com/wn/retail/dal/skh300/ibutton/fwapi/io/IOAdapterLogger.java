/*
 * Wraps another IIOAdapter and forwards each call to it unchanged, writing traces of the call, its
 * result and any exception to an ALoggingAdapter. Source 3 receives the call and return traces,
 * and runtime exceptions are logged to both source 3 and source 1. Every exception is rethrown
 * after it is logged, so callers see the same outcomes as with the wrapped adapter.
 * getDescription() is passed through without logging.
 */
package com.wn.retail.dal.skh300.ibutton.fwapi.io;

import com.wn.retail.dal.logging.ALoggingAdapter;
import com.wn.retail.jpos113base.utils.ByteArrayConverter;

import jpos.JposException;

final public class IOAdapterLogger implements IIOAdapter {
	/**
	 * Adapter that receives every call.
	 */
	private IIOAdapter io = null;
    private ALoggingAdapter log = null;

    public IOAdapterLogger(IIOAdapter io, ALoggingAdapter log)
    {
        super();
        this.log = log;
        this.io = io;
    }

    @Override
	public void open() throws JposException
    {
    	// Prefix of every log line this method writes.
    	final String me = "IOAdapter.open()";
    	try{
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me).append(" called"));
            }
            io.open();
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me).append(" returns"));
            }
    	} catch (JposException de) {
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me).append(" throws exception: ").append(de.getMessage()), de);
            }
            throw de;
    	} catch (RuntimeException e) {
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            if (log.isLogEnabledForSource(1)){
                log.log(1, new StringBuffer(me).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            throw e;
    	}
    }

    @Override
	public void close() throws JposException
    {
    	final String me = "IOAdapter.close()";
    	try{
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me).append(" called"));
            }
            io.close();
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me).append(" returns"));
            }
    	} catch (JposException de) {
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me).append(" throws exception: ").append(de.getMessage()), de);
            }
            throw de;
    	} catch (RuntimeException e) {
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            if (log.isLogEnabledForSource(1)){
                log.log(1, new StringBuffer(me).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            throw e;
    	}
    }

    @Override
	public int read(byte[] buffer, int timeout) throws JposException
    {
    	// Stays empty when neither source is enabled, so the description is built only when it
    	// could be logged.
    	StringBuffer me = new StringBuffer("");
    	if (log.isLogEnabledForSource(3) ||
    		log.isLogEnabledForSource(1))
    	{
    		// A null buffer is still described, so the call is traced before the wrapped adapter
    		// rejects it.
    		if (buffer == null){
    			me = new StringBuffer("IOAdapter.read(buffer=null, timeout="). append(timeout).append(")");
    		} else {
            	me = new StringBuffer("IOAdapter.read(buffer=byte[").append(buffer.length).append("], timeout=").append(timeout).append(")");
    		}
    	}
    	try{
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me.toString()).append(" called"));
            }
            int ret = io.read(buffer, timeout);
            if (log.isLogEnabledForSource(3)){
                // Only the first ret bytes are dumped as hex; for example, ret 4 logs 4 bytes even
                // if the buffer holds 64.
                if(ret > 0)
                    log.log(3, new StringBuffer(me.toString()).append(" returns ret=").append(ret).append(": ").append(ByteArrayConverter.byteArrayToHexString(buffer, ret)));
                else
                    log.log(3, new StringBuffer(me.toString()).append(" returns ret=").append(ret));
            }
            // The count is returned unchanged; the bytes are already in the caller's buffer.
            return ret;
    	} catch (JposException de) {
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me.toString()).append(" throws exception: ").append(de.getMessage()), de);
            }
            throw de;
    	} catch (RuntimeException e) {
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me.toString()).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            if (log.isLogEnabledForSource(1)){
                log.log(1, new StringBuffer(me.toString()).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            throw e;
    	}
    }

    @Override
	public void write (byte[] buffer, int timeout) throws JposException
    {
    	// Result and exception lines use this short prefix, so the hex dump of the command appears
    	// only in the "called" line.
    	StringBuffer meSimple = new StringBuffer("IOAdapter.write(...)");
    	StringBuffer me = new StringBuffer("");
    	if (log.isLogEnabledForSource(3) ||
    		log.isLogEnabledForSource(1))
    	{
    		if (buffer == null){
    			me = new StringBuffer("IOAdapter.write(buffer=null, timeout="). append(timeout).append(")");
    		} else {
            	// The whole outgoing buffer is dumped as hex, not just a prefix.
            	me = new StringBuffer("IOAdapter.write(buffer=").append(ByteArrayConverter.byteArrayToHexString(buffer, buffer.length)).append(", timeout=").append(timeout).append(")");
    		}
    	}
    	try{
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me.toString()).append(" called"));
            }
            // Arguments pass through unchanged, so size checks and padding happen in the wrapped
            // adapter.
            io.write(buffer, timeout);
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(meSimple.toString()).append(" returns"));
            }
    	} catch (JposException de) {
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(meSimple.toString()).append(" throws exception: ").append(de.getMessage()), de);
            }
            throw de;
    	} catch (RuntimeException e) {
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(meSimple.toString()).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            if (log.isLogEnabledForSource(1)){
                log.log(1, new StringBuffer(meSimple.toString()).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            throw e;
    	}
    }

    @Override
	public int getState()
    {
    	// Only runtime exceptions are caught, since getState() declares no checked exception.
    	StringBuffer me = new StringBuffer("IOAdapter.getState()");
    	try{
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me.toString()).append(" called"));
            }
            int ret = io.getState();
            if (log.isLogEnabledForSource(3)){
                // The logged value is the raw state integer, one of the PortState codes.
                log.log(3, new StringBuffer(me.toString()).append(" returns state=").append(ret));
            }
            return ret;
    	} catch (RuntimeException e) {
            if (log.isLogEnabledForSource(3)){
                log.log(3, new StringBuffer(me.toString()).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            if (log.isLogEnabledForSource(1)){
                log.log(1, new StringBuffer(me.toString()).append(" throws Runtime - Exception : ").append(e.getMessage()), e);
            }
            throw e;
    	}
    }

    @Override
	public String getDescription()
    {
    	// No logging happens here, so descriptions never show up in the trace.
    	return io.getDescription();
    }

}
