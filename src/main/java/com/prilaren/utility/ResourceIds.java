/*
 * Integer ids that DrawableLoader.getDrawable switches on; only one is defined.
 */
package com.prilaren.utility;

/**
 * Ids of the drawables that DrawableLoader builds in code.
 */
public final class ResourceIds {

    /** The highlighted rectangle behind a dialog's message text. */
    public static final int EResID_LstHilightRec = 1;

    private ResourceIds() {}
}
