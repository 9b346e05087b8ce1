/*
 * Declares three reader states and count-based read, skip and bytes-remaining operations.
 */
package com.ralrito.ionport.serialization;

/**
 * ReadStream contract.
 */

public interface ReadStream {

	public enum ReadStreamState {
		eState_ReadString,
		eState_ReadBase64,
		eState_AtEnd
	}

	int read(int[] c, int count) ;
	int skip(int count) ;
	int bytes_remaining() ;

}
