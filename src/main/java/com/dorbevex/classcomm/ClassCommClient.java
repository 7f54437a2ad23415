package com.dorbevex.classcomm;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Callbacks for messages, screens and membership changes.
 */
public interface ClassCommClient {

	/**
	 * @return The result reported back to the sender; the sender records 0
	 *         for receivers that did not respond.
	 */
	public abstract int receiveInClass(String fromId, int what, ByteBuffer content) throws Exception;

	public abstract void receiveScreen(String fromId, ByteBuffer screen) throws Exception;

	public abstract void receiveInGroup(String fromId, int what, ByteBuffer content) throws Exception;

	/**
	 * Receives member ids of the current class view.
	 */
	public abstract void perceptInClass(List<String> view) throws Exception;

	public abstract void perceptInGroup(List<String> view) throws Exception;

}
