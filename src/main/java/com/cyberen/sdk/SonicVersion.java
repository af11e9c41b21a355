/*
 * Selects which audio sampler SonicSystem creates.
 */
package com.cyberen.sdk;

public enum SonicVersion {
	VERSION_NATIVE_32BIT;
}
