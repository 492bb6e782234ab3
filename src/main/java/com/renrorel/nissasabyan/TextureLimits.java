/*
 * Shares two sizes through static fields that any class can set or read; both stay 0 until set.
 */
package com.renrorel.nissasabyan;

/**
 * The largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout.
 */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
