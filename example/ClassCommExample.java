/*
 * Runs one class member from the console. main builds a client that prints each incoming class
 * message, screen, group message and membership view, and gets a ClassComm for the given id, class
 * and role. It then reads UTF-8 lines from standard input and maps the first word of each line to
 * a ClassComm call, until input ends or "quit" is typed. A failing command prints its stack trace
 * and the loop goes on. On exit the member is stopped and the JVM ends.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import com.dorbevex.classcomm.ClassComm;
import com.dorbevex.classcomm.ClassCommClient;

/**
 * One class member driven by typed lines. Arguments: myId classId teacher|student [maxCredits
 * fragmentSize].
 */
public class ClassCommExample {

	static String text(ByteBuffer content) throws Exception {
		return new String(content.array(), "utf-8");
	}

	static ByteBuffer bytes(String text) throws Exception {
		return ByteBuffer.wrap(text.getBytes("utf-8"));
	}

	/** "all" means every member, otherwise comma-separated ids. */
	static List<String> ids(String to) {
		return "all".equals(to) ? null : Arrays.asList(to.split(","));
	}

	public static void main(String[] args) throws Exception {
		ClassCommClient client = new ClassCommClient() {
			@Override
			public int receiveInClass(String fromId, int what, ByteBuffer content) throws Exception {
				// The remaining byte count becomes this receiver's answer, which the sender's
				// class command prints, e.g. 5 for "hello".
				int result = content.remaining();
				System.out.println("class message from " + fromId + ", what " + what + ": " + text(content)
						+ " (returns " + result + ")");
				return result;
			}

			@Override
			public void receiveScreen(String fromId, ByteBuffer screen) throws Exception {
				System.out.println("screen from " + fromId + ": " + text(screen));
			}

			@Override
			public void receiveInGroup(String fromId, int what, ByteBuffer content) throws Exception {
				System.out.println("group message from " + fromId + ", what " + what + ": " + text(content));
			}

			@Override
			public void perceptInClass(List<String> view) throws Exception {
				System.out.println("class view " + view);
			}

			@Override
			public void perceptInGroup(List<String> view) throws Exception {
				System.out.println("group view " + view);
			}
		};
		// Sizes take a K or M suffix or none; ClassCommTest expects other suffixes such as G or B
		// to raise NumberFormatException.
		String maxCredits = args.length > 3 ? args[3] : "2M";
		String fragmentSize = args.length > 4 ? args[4] : "60K";
		// Any role word other than "teacher" makes a student.
		boolean isTeacher = "teacher".equals(args[2]);
		ClassComm comm = ClassComm.getInstance(args[0], args[1], isTeacher, client, maxCredits, fragmentSize);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "utf-8"));
		String line;
		while ((line = in.readLine()) != null) {
			// Splitting into at most four parts keeps everything after the third word as one text,
			// so "class all 7 good morning" sends "good morning".
			String[] w = line.trim().split(" ", 4);
			try {
				if (w[0].equals("class") && w.length == 4) {
					System.out.println(comm.sendInClass(ids(w[1]), Integer.parseInt(w[2]), bytes(w[3])));
				} else if (w[0].equals("screen") && w.length >= 3) {
					// A screen has no what field, so the line is split again into three parts so
					// the text keeps its spaces from the third word on, e.g. "screen bob my desk"
					// sends "my desk".
					comm.sendScreen(ids(w[1]), bytes(line.trim().split(" ", 3)[2]));
				} else if (w[0].equals("teacher")) {
					System.out.println(comm.getTeacherId());
				} else if (w[0].equals("join") && w.length == 2) {
					comm.join(w[1]);
				} else if (w[0].equals("group") && w.length == 4) {
					comm.sendInGroup(ids(w[1]), Integer.parseInt(w[2]), bytes(w[3]));
				} else if (w[0].equals("leave")) {
					comm.leave();
				} else if (w[0].equals("stop")) {
					comm.stop();
				} else if (w[0].equals("start")) {
					// Asks for a member again with the original arguments, so a stopped member
					// rejoins.
					comm = ClassComm.getInstance(args[0], args[1], isTeacher, client, maxCredits, fragmentSize);
				} else if (w[0].equals("quit")) {
					break;
				} else if (w[0].length() > 0) {
					System.out.println("commands: class all|IDS WHAT TEXT, screen all|IDS TEXT, teacher, join GROUP,"
							+ " group all|IDS WHAT TEXT, leave, stop, start, quit");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Also stops the member when input ends without "quit".
		comm.stop();
		System.exit(0);
	}
}
