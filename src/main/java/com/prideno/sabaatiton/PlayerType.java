package com.prideno.sabaatiton;

/**
 * The kind of player a screen asks for. Its ordinal is the PLAYER_TYPE extra, so STREAM (0) comes
 * first.
 */
public enum PlayerType {
	STREAM
}
