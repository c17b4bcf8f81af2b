/*
 * Combines the JavaPOS BaseService and the loader's JposServiceInstance with the members that
 * JavaPOS 1.13 adds for power reporting, statistics and firmware. One type therefore covers every
 * call that ALoggedBaseService forwards.
 */
package com.wn.retail.jpos113;

import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;

/**
 * The part that every JavaPOS 1.13 device service has: the base members, power reporting,
 * statistics and firmware.
 */
public interface IBaseService extends BaseService, JposServiceInstance {

    int getCapPowerReporting() throws JposException;

    int getPowerNotify() throws JposException;

    void setPowerNotify(int powerNotify) throws JposException;

    int getPowerState() throws JposException;

    boolean getCapStatisticsReporting() throws JposException;

    boolean getCapUpdateStatistics() throws JposException;

    void resetStatistics(String statisticsBuffer) throws JposException;

    /**
     * An array is used so that the service can hand the retrieved statistics back in its first
     * element.
     */
    void retrieveStatistics(String[] statisticsBuffer) throws JposException;

    void updateStatistics(String statisticsBuffer) throws JposException;

    boolean getCapCompareFirmwareVersion() throws JposException;

    boolean getCapUpdateFirmware() throws JposException;

    /**
     * The service stores the comparison outcome in the first element of result, so callers pass an
     * array of at least one element.
     */
    void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

    void updateFirmware(String firmwareFileName) throws JposException;
}
