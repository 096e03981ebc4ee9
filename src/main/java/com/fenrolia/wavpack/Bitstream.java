/*
 * Bare mutable field holder with no methods; every field starts at zero.
 */
package com.fenrolia.wavpack;

class Bitstream {
	int bc;
	int end;
	int error;
	int buf_index = 0, start_index = 0, active = 0;
	long sr;
}
