/*
 * Routes numbered log sources onto three named loggers: source 1 goes to the main logger at error
 * level and source 2 at warn; 3 goes to the low-level logger at debug; 4 goes to the details
 * logger at debug; and 5 and 6 both go to the main logger at debug. isLogEnabledForSource reports
 * the level check for the same mapping, so callers can test it before building a message. Every
 * log overload ends in the three-argument String form.
 */
package com.wn.retail.dal.skh300.ibutton.logging;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.dal.logging.ALoggingAdapter;

public class LoggingAdapterJpos
    extends
    ALoggingAdapter {
  /**
   * The three loggers are looked up once per adapter instance by fixed category names, so log
   * configuration selects them by those names.
   */
  private WNLogger logger_dal         = WNLibLoggerFactory.getLogger("DAL-IBUTTON");
  private WNLogger logger_details     = WNLibLoggerFactory.getLogger("DAL-IBUTTON-DETAILS");
  private WNLogger logger_low_level   = WNLibLoggerFactory.getLogger("DAL-IBUTTON-LOW-LEVEL");

  @Override
  public boolean isLogEnabledForSource(int source) {
    // Any source outside 1 to 6 reports disabled, which matches log silently dropping such
    // messages.
    switch (source) {
      case 1:
        return logger_dal.isErrorEnabled();
      case 2:
        return logger_dal.isWarnEnabled();
      case 3:
        return logger_low_level.isDebugEnabled();
      case 4:
        return logger_details.isDebugEnabled();
      case 5:
        return logger_dal.isDebugEnabled();
      case 6:
        return logger_dal.isDebugEnabled();
      default:
        return false;
    }
  }
  
  @Override
  public void log(int source, String msg) {
    log(source, msg, null);
  }

  @Override
  public void log(int source, StringBuffer msg) {
    log(source, msg.toString());
  }

  @Override
  public void log(int source, String msg, Exception ex) {
    switch (source) {
      case 1:
        logger_dal.error(msg, ex);
        break;
      case 2:
        logger_dal.warn(msg, ex);
        break;
      case 3:
        logger_low_level.debug(msg, ex);
        break;
      case 4:
        logger_details.debug(msg, ex);
        break;
      case 5:
    	logger_dal.debug(msg, ex);
    	break;
      case 6:
    	logger_dal.debug(msg, ex);
    	break;
      default:
        break;
    }
  }

  @Override
  public void log(int source, StringBuffer msg, Exception ex) {
    log(source, msg.toString(),ex);
  }
}
