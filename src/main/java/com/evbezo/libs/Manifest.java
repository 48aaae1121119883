package com.evbezo.libs;

public final class Manifest {
    public static final class permission {
        /**
         * The permission string uses the com.velleria.main prefix, not this class's package.
         */
        public static final String MAPS_RECEIVE="com.velleria.main.permission.MAPS_RECEIVE";
    }
}
