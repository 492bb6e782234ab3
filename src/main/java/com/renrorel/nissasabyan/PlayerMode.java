/*
 * Its single value, STREAM, is the only mode there is to choose.
 */
package com.renrorel.nissasabyan;

/** How the audio screens play their tracks. */
public enum PlayerMode {
    STREAM
}
