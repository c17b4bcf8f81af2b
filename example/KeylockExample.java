/*
 * Opens a keylock through the JavaPOS control, prints its properties, then loops forever waiting
 * for key position changes. The logical name comes from the first command-line argument, else
 * "Keylock". Both listeners and the wait loop read the electronic key value through keyValue, so
 * each printed line shows the key as it is when the event or wait ends.
 */
import jpos.JposConst;
import jpos.JposException;
import jpos.Keylock;
import jpos.KeylockConst;

import java.util.Arrays;

/**
 * The POS application's part: opens the keylock by the logical name given on the command line,
 * prints its properties and events, and waits for key changes until it is stopped.
 */
public final class KeylockExample {
    public static void main(final String[] args) throws JposException {
        final Keylock keylock = new Keylock();
        // Listeners are added before open so that no event raised while opening or enabling is
        // missed.
        keylock.addStatusUpdateListener(e -> System.out.println("StatusUpdateEvent " + e.getStatus() + ", ElectronicKeyValue " + keyValue(keylock)));
        keylock.addDirectIOListener(e -> System.out.println("DirectIOEvent " + e.getEventNumber() + ", data " + e.getData() + ", object "
                + (e.getObject() instanceof int[] ? Arrays.toString((int[]) e.getObject()) : e.getObject()) + ", ElectronicKeyValue " + keyValue(keylock)));
        keylock.open(args.length > 0 ? args[0] : "Keylock");
        // Set before setDeviceEnabled, because JavaPOS lets PowerNotify change only while the
        // device is disabled.
        keylock.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        keylock.setDeviceEnabled(true);
        System.out.println("DeviceServiceDescription: " + keylock.getDeviceServiceDescription());
        System.out.println("DeviceServiceVersion: " + keylock.getDeviceServiceVersion());
        System.out.println("PhysicalDeviceName: " + keylock.getPhysicalDeviceName());
        System.out.println("PhysicalDeviceDescription: " + keylock.getPhysicalDeviceDescription());
        System.out.println("CapKeylockType: " + keylock.getCapKeylockType() + ", PositionCount: " + keylock.getPositionCount());
        System.out.println("CapPowerReporting: " + keylock.getCapPowerReporting() + ", PowerState: " + keylock.getPowerState());
        // An internal health check needs the device to be enabled, which the step above already
        // did.
        keylock.checkHealth(JposConst.JPOS_CH_INTERNAL);
        System.out.println("CheckHealthText: " + keylock.getCheckHealthText());
        // There is no exit condition, so the program runs until the process is stopped from
        // outside.
        while (true) {
            try {
                // LOCK_KP_ANY with JPOS_FOREVER blocks until the key reaches any new position,
                // with no timeout.
                keylock.waitForKeylockChange(KeylockConst.LOCK_KP_ANY, JposConst.JPOS_FOREVER);
                System.out.println("waitForKeylockChange returned, ElectronicKeyValue " + keyValue(keylock));
            } catch (final JposException e) {
                // A failed wait is only printed, and the loop waits again.
                System.out.println("waitForKeylockChange: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the exception message instead of a value, so a failing read never stops event
     * printing.
     */
    private static String keyValue(final Keylock keylock) {
        try {
            return Arrays.toString(keylock.getElectronicKeyValue());
        } catch (final JposException e) {
            return e.getMessage();
        }
    }
}
