/*
 * Tests ClassComm end to end with a teacher "alice" and students "bob" and "carol" in one JVM,
 * each with its own Recorder that stores callbacks as text lines. member sets ClassComm's static
 * comm field by reflection before calling getInstance. Passing null makes getInstance build a new
 * member, as if on its own machine, while passing a stopped instance gets that same object back.
 * Delivery is asynchronous, so tests poll with await, and entries sorts JSON results whose member
 * order varies. The three members are shared by all tests and are stopped once after the last one.
 */
package com.dorbevex.classcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A teacher and two students in one JVM, each a ClassComm of its own as on its own machine.
 */
public class ClassCommTest {

	/** Records every callback as one line of text. */
	static class Recorder implements ClassCommClient {
		/**
		 * A copy-on-write list, because callbacks may add events while the test thread reads and
		 * removes them.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public int receiveInClass(String fromId, int what, ByteBuffer content) throws Exception {
			events.add("class " + fromId + " " + what + " " + new String(content.array(), "utf-8"));
			// This count is the result the sender gets for this receiver, e.g. 5 for "hello".
			return content.remaining();
		}

		@Override
		public void receiveScreen(String fromId, ByteBuffer screen) throws Exception {
			events.add("screen " + fromId + " " + new String(screen.array(), "utf-8"));
		}

		@Override
		public void receiveInGroup(String fromId, int what, ByteBuffer content) throws Exception {
			events.add("group " + fromId + " " + what + " " + new String(content.array(), "utf-8"));
		}

		@Override
		public void perceptInClass(List<String> view) throws Exception {
			events.add("classView " + view);
		}

		@Override
		public void perceptInGroup(List<String> view) throws Exception {
			events.add("groupView " + view);
		}
	}

	static Recorder alice = new Recorder(), bob = new Recorder(), carol = new Recorder();
	static ClassComm teacher, student1, student2;

	static ClassComm member(ClassComm instance, String myId, ClassCommClient client, String maxCredits,
			String fragmentSize) throws Exception {
		Field comm = ClassComm.class.getDeclaredField("comm");
		comm.setAccessible(true);
		comm.set(null, instance);
		// The role follows the id: only "alice" is the teacher, and every member joins class
		// "room1".
		return ClassComm.getInstance(myId, "room1", "alice".equals(myId), client, maxCredits, fragmentSize);
	}

	/** Waits up to 20 s for the event, and removes it once seen. */
	static void await(Recorder r, String event) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			// Removing the event, rather than only checking for it, means each await uses up one
			// event, so waiting twice for the same text needs two deliveries.
			if (r.events.remove(event)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("no \"" + event + "\" in " + r.events);
	}

	/** The JSON's entries in sorted order, since members answer in any order. */
	static String entries(String json) {
		// Strips the outer braces and splits on commas, so {"carol":5,"bob":5} becomes ["bob":5,
		// "carol":5]; keys holding commas would split wrongly.
		String[] entries = json.substring(1, json.length() - 1).split(",");
		Arrays.sort(entries);
		return Arrays.toString(entries);
	}

	static ByteBuffer bytes(String text) throws Exception {
		return ByteBuffer.wrap(text.getBytes("utf-8"));
	}

	@BeforeClass
	public static void startClass() throws Exception {
		teacher = member(null, "alice", alice, "2M", "60K");
		student1 = member(null, "bob", bob, "500K", "30K");
		// Plain numbers are accepted as well as K and M suffixes.
		student2 = member(null, "carol", carol, "2000000", "60000");
	}

	@AfterClass
	public static void stopClass() {
		for (ClassComm c : Arrays.asList(teacher, student1, student2)) {
			// Skips any member whose creation failed in startClass.
			if (c != null) {
				c.stop();
			}
		}
	}

	@Test
	public void everyMemberPerceivesTheClass() throws Exception {
		for (Recorder r : Arrays.asList(alice, bob, carol)) {
			await(r, "classView [alice, bob, carol]");
		}
	}

	@Test
	public void classMessageReturnsEachAddressedReceiversResult() throws Exception {
		// A null address list leaves out the sender, so alice's result holds only bob and carol.
		assertEquals("[\"bob\":5, \"carol\":5]", entries(teacher.sendInClass(null, 7, bytes("hello"))));
		await(bob, "class alice 7 hello");
		await(carol, "class alice 7 hello");

		assertEquals("{\"carol\":3}", student1.sendInClass(Collections.singletonList("carol"), 2, bytes("hey")));
		await(carol, "class bob 2 hey");
		assertFalse(alice.events.contains("class bob 2 hey"));

		// An unknown id gives an empty result. The sleep gives a stray delivery time to arrive
		// before its absence is checked.
		assertEquals("{}", teacher.sendInClass(Arrays.asList("zed"), 9, bytes("lost")));
		Thread.sleep(500);
		assertFalse(bob.events.contains("class alice 9 lost") || carol.events.contains("class alice 9 lost"));
	}

	@Test
	public void screensTravelFromStudentAndTeacher() throws Exception {
		student1.sendScreen(Collections.singletonList("alice"), bytes("bob's screen"));
		await(alice, "screen bob bob's screen");

		teacher.sendScreen(null, bytes("board"));
		await(bob, "screen alice board");
		await(carol, "screen alice board");

		teacher.sendScreen(Collections.singletonList("carol"), bytes("hint"));
		await(carol, "screen alice hint");
		Thread.sleep(500);
		assertFalse(bob.events.contains("screen alice hint"));
	}

	@Test
	public void studentReadsTeachersId() throws Exception {
		for (int i = 0; i < 200 && !"alice".equals(student2.getTeacherId()); i++) {
			Thread.sleep(100);
		}
		assertEquals("alice", student2.getTeacherId());
	}

	@Test
	public void groupMessagesReachTheGroupOnly() throws Exception {
		// Sent before joining any group; only the lack of an exception is checked.
		student2.sendInGroup(null, 1, bytes("no group yet"));

		teacher.join("g1");
		student1.join("g1");
		await(alice, "groupView [alice, bob]");
		await(bob, "groupView [alice, bob]");

		student1.sendInGroup(null, 4, bytes("hi group"));
		await(alice, "group bob 4 hi group");
		await(bob, "group bob 4 hi group");

		// Moving bob to g2 leaves alice alone in g1. The expected g2 view "[bob, alice]" shows
		// that views keep join order, not sorted order.
		student1.join("g2");
		await(alice, "groupView [alice]");
		teacher.join("g2");
		await(bob, "groupView [bob, alice]");
		teacher.leave();
		await(bob, "groupView [bob]");
		student1.leave();
	}

	@Test
	public void stoppedMemberLeavesAndRestarts() throws Exception {
		// Dropping old events keeps an earlier "classView [alice, bob]" from satisfying the await
		// below.
		alice.events.clear();
		student2.stop();
		await(alice, "classView [alice, bob]");
		await(bob, "classView [alice, bob]");
		// A stopped member reaches no one, so its result is empty.
		assertEquals("{}", student2.sendInClass(null, 1, bytes("x")));

		assertTrue(student2 == member(student2, "carol", carol, "2M", "60K"));
		await(alice, "classView [alice, bob, carol]");
		// Each receiver answers 1, the byte count of "x".
		assertEquals("[\"alice\":1, \"bob\":1]", entries(student2.sendInClass(null, 1, bytes("x"))));
	}

	@Test
	public void creditsAndFragmentSizeTakeOnlyKOrM() throws Exception {
		for (String[] settings : new String[][] { { "2G", "60K" }, { "2M", "60B" } }) {
			// fail throws an AssertionError, which the catch below does not take, so accepting
			// either setting fails the test.
			try {
				member(null, "dave", new Recorder(), settings[0], settings[1]);
				fail("accepted " + Arrays.toString(settings));
			} catch (NumberFormatException expected) {
			}
		}
	}
}
