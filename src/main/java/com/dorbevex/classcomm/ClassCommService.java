/*
 * Operations a class member offers to its caller: messaging the class with a result from each
 * receiver, casting screens, reading the teacher id, joining and leaving one group, sending within
 * that group, and stopping.
 */
package com.dorbevex.classcomm;

import java.nio.ByteBuffer;
import java.util.List;

public interface ClassCommService {

	/**
	 * @return JSON (Integer) of the result each receiver returns.
	 */
	public abstract String sendInClass(List<String> friendIds, int what, ByteBuffer content) throws Exception;

	public abstract void sendScreen(List<String> friendIds, ByteBuffer screen) throws Exception;

	public String getTeacherId() throws Exception;

	public abstract void join(String groupId) throws Exception;

	public abstract void sendInGroup(List<String> friendIds, int what, ByteBuffer content) throws Exception;

	public abstract void leave() throws Exception;

	public abstract void stop() throws Exception;

}
