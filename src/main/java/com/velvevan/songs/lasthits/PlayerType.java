/*
 * Kinds of player; STREAM is the only one declared.
 */
package com.velvevan.songs.lasthits;

public enum PlayerType {
    STREAM
}
