/*
 * Pairs an int message kind with a byte payload. ClassComm writes it into group messages as a
 * 4-byte int followed by the bytes.
 */
package com.dorbevex.classcomm;

import java.io.Serializable;

/**
 * 群体对话协议
 * 
 */
public class Dialog implements Serializable {
	private static final long serialVersionUID = 4766190430258078721L;
	public int what;
	public byte[] content;

	public Dialog() {

	}

	public Dialog(int what, byte[] content) {
		this.what = what;
		this.content = content;
	}

}
