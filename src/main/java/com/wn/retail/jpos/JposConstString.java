package com.wn.retail.jpos;

import jpos.KeylockConst;

/**
 * Names of JavaPOS constants for trace lines.
 */
public final class JposConstString {
    private JposConstString() {
    }

    /** Names of the {@link KeylockConst} values. */
    public static final class Keylock {
        private Keylock() {
        }

        /** @return e.g. "LOCK_KT_ELECTRONIC", or the number for an unknown value */
        public static String keylockType(final int type) {
            switch (type) {
                case KeylockConst.LOCK_KT_STANDARD:
                    return "LOCK_KT_STANDARD";
                case KeylockConst.LOCK_KT_ELECTRONIC:
                    return "LOCK_KT_ELECTRONIC";
                default:
                    return String.valueOf(type);
            }
        }

        /** @return e.g. "LOCK_KP_ANY", or the number for a position without a name */
        public static String keyPosition(final int position) {
            switch (position) {
                case KeylockConst.LOCK_KP_ANY:
                    return "LOCK_KP_ANY";
                case KeylockConst.LOCK_KP_LOCK:
                    return "LOCK_KP_LOCK";
                case KeylockConst.LOCK_KP_NORM:
                    return "LOCK_KP_NORM";
                case KeylockConst.LOCK_KP_SUPR:
                    return "LOCK_KP_SUPR";
                default:
                    return String.valueOf(position);
            }
        }
    }
}
