package com.syrolix.aumenu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission names declared for this package, as string constants.
     */
    public static final class permission {
        /**
         * The permission name is scoped by this package name.
         */
        public static final String C2D_MESSAGE="com.syrolix.aumenu.permission.C2D_MESSAGE";
    }
}
