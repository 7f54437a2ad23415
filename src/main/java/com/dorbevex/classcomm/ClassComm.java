/*
 * Connects one member to a class over JGroups and forwards everything it receives to a
 * ClassCommClient. It uses a control bus for receiveInClass RPCs, two data buses for screen
 * frames, a replicated cache holding the teacher id, and at most one group channel. start opens
 * these in that order, and stop closes them along with the group channel. Every channel stamps its
 * addresses with this member's id, which lets sends map friend ids to addresses and lets views be
 * reported as id lists.
 */
package com.dorbevex.classcomm;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MergeView;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.ReplCache;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.protocols.DAISYCHAIN;
import org.jgroups.protocols.UDP;
import org.jgroups.stack.AddressGenerator;
import org.jgroups.stack.ProtocolStack;
import org.jgroups.util.ExtendedUUID;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class ClassComm extends ReceiverAdapter implements ClassCommService, ClassCommClient {
	private String myId;
	private String classId;
	private boolean isTeacher;
	private ClassCommClient client;
	/**
	 * Parsed from a string with an optional K (×1000) or M (×1,000,000) suffix, then set as
	 * max_credits on UFC and MFC of the students' data bus only.
	 */
	private long maxCredits;
	/**
	 * Parsed like maxCredits and set as FRAG2 frag_size on the students' data bus only; the
	 * teacher's bus keeps the udp.xml defaults.
	 */
	private int fragmentSize;

	/**
	 * Cleared when start begins and set again by stop, including the stop a failed start runs;
	 * getInstance restarts the member while this is true.
	 */
	public boolean stopped = true;

	private JChannel controlBus;
	private RpcDispatcher classRpcDispatcher;

	/**
	 * A student sends screens on this bus and a teacher on dataBus4Teacher, but every member
	 * connects both and receives from both through one shared handler.
	 */
	private JChannel dataBus4Students;
	private MessageDispatcher classMessageDispatcher4Students;
	private JChannel dataBus4Teacher;
	private MessageDispatcher classMessageDispatcher4Teacher;

	/**
	 * Non-null only between join and leave.
	 */
	private JChannel groupBus;
	private MessageDispatcher groupMessageDispatcher;

	/**
	 * Key "t" holds the teacher's id, written only by a member created as teacher.
	 */
	private ReplCache<String, String> teacherId;

	private ClassComm(String myId, String classId, boolean isTeacher, ClassCommClient client, String maxCredits,
			String fragmentSize) throws Exception {
		System.setProperty("java.net.preferIPv4Stack", "true");
		this.myId = myId;
		this.classId = classId;
		this.isTeacher = isTeacher;
		this.client = client;
		// The suffix is tested in upper case but cut from the original, so "64k" and "64K" both
		// give 64 × 1000 = 64000. Input that is neither a number nor a number with a suffix throws
		// before any channel is opened.
		String up = maxCredits.toUpperCase();
		if (up.endsWith("K")) {
			this.maxCredits = 1000 * Long.parseLong(maxCredits.substring(0, maxCredits.length() - 1));
		} else if (up.endsWith("M")) {
			this.maxCredits = 1000000 * Long.parseLong(maxCredits.substring(0, maxCredits.length() - 1));
		} else {
			this.maxCredits = Long.parseLong(maxCredits);
		}
		up = fragmentSize.toUpperCase();
		if (up.endsWith("K")) {
			this.fragmentSize = 1000 * Integer.parseInt(fragmentSize.substring(0, fragmentSize.length() - 1));
		} else if (up.endsWith("M")) {
			this.fragmentSize = 1000000 * Integer.parseInt(fragmentSize.substring(0, fragmentSize.length() - 1));
		} else {
			this.fragmentSize = Integer.parseInt(fragmentSize);
		}
		// Construction connects all buses, so a new instance is already running.
		start();
	}

	/**
	 * Single shared instance: once it exists, the arguments of later getInstance calls are not
	 * used.
	 */
	private static ClassComm comm = null;

	public static ClassComm getInstance(String myId, String classId, boolean isTeacher, ClassCommClient client,
			String maxCredits, String fragmentSize) throws Exception {
		if (comm == null) {
			comm = new ClassComm(myId, classId, isTeacher, client, maxCredits, fragmentSize);
		}
		// Restarts with the id, class and role given when the instance was first built.
		if (comm.stopped) {
			comm.start();
		}
		return comm;
	}

	private void start() throws Exception {
		stopped = false;
		// A failed start closes the channels already connected and leaves the member stopped.
		try {
			_start();
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	private void _start() throws Exception {
		controlBus = new JChannel("udp.xml");
		controlBus.setName(myId);
		// Own casts are not delivered back here, so a class-wide receiveInClass call never reaches
		// the sender itself.
		controlBus.setDiscardOwnMessages(true);

		// Each address is an ExtendedUUID whose "id" entry holds myId as UTF-8. sendInClass,
		// sendScreen, the handlers and listize all cast addresses to ExtendedUUID and read that
		// entry.
		controlBus.addAddressGenerator(new AddressGenerator() {
			@Override
			public Address generateAddress() {
				ExtendedUUID address = ExtendedUUID.randomUUID();
				try {
					address.put("id", ClassComm.this.myId.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return address;
			}
		});

		// This object is the RPC target, so remote calls to "receiveInClass" land on the byte[]
		// overload. As membership listener it also gets the control bus views in viewAccepted.
		classRpcDispatcher = new RpcDispatcher(controlBus, this);
		classRpcDispatcher.setMembershipListener(this);
		controlBus.connect(classId + "-ctl");

		// Shared by both data buses. Each message is handed to a new thread and null is returned
		// at once, so the channel's receive thread does not wait on the client. The sender's id is
		// taken from the source address.
		RequestHandler handler = new RequestHandler() {
			@Override
			public Object handle(final Message msg) throws Exception {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							receiveScreen(new String(((ExtendedUUID) msg.getSrc()).get("id"), "utf-8"),
									ByteBuffer.wrap(msg.getBuffer()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				return null;
			}
		};

		dataBus4Students = new JChannel("udp.xml");
		ProtocolStack ps = dataBus4Students.getProtocolStack();
		ps.findProtocol("UFC").setValue("max_credits", maxCredits);
		ps.findProtocol("MFC").setValue("max_credits", maxCredits);
		ps.findProtocol("FRAG2").setValue("frag_size", fragmentSize);
		dataBus4Students.setName(myId);
		dataBus4Students.setDiscardOwnMessages(true);
		dataBus4Students.addAddressGenerator(new AddressGenerator() {
			@Override
			public Address generateAddress() {
				ExtendedUUID address = ExtendedUUID.randomUUID();
				try {
					address.put("id", ClassComm.this.myId.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return address;
			}
		});
		classMessageDispatcher4Students = new MessageDispatcher(dataBus4Students, handler);
		dataBus4Students.connect(classId + "-dat4s");

		dataBus4Teacher = new JChannel("udp.xml");
		// insert DAISYCHAIN directly above UDP; insertProtocol does not init it, and init takes the
		// transport's thread pools
		DAISYCHAIN daisyChain = new DAISYCHAIN();
		// DAISYCHAIN sits directly above UDP on the teacher's data bus only.
		dataBus4Teacher.getProtocolStack().insertProtocol(daisyChain, ProtocolStack.ABOVE, UDP.class);
		daisyChain.init();
		dataBus4Teacher.setName(myId);
		dataBus4Teacher.setDiscardOwnMessages(true);
		dataBus4Teacher.addAddressGenerator(new AddressGenerator() {
			@Override
			public Address generateAddress() {
				ExtendedUUID address = ExtendedUUID.randomUUID();
				try {
					address.put("id", ClassComm.this.myId.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return address;
			}
		});
		classMessageDispatcher4Teacher = new MessageDispatcher(dataBus4Teacher, handler);
		dataBus4Teacher.connect(classId + "-dat4t");

		// Kept only once started: stopping a cache that failed to start throws.
		ReplCache<String, String> cache = new ReplCache<String, String>("udp.xml", classId + "-tid");
		cache.start();
		teacherId = cache;
		if (isTeacher) {
			// In ReplCache, a replication count of -1 copies the entry to every node, and a
			// timeout of 0 makes it never expire.
			teacherId.put("t", myId, (short) -1, 0L);
		}
	}

	/**
	 * @return JSON string
	 */
	@Override
	public String sendInClass(List<String> friendIds, int what, ByteBuffer content) throws Exception {
		// Before start or after stop the result is an empty JSON object.
		if (controlBus == null || controlBus.isClosed() || classRpcDispatcher == null) {
			return "{}";
		}
		Collection<Address> dests = null;
		List<Address> addresses = controlBus.getView().getMembers();
		// A null list means the whole class. Friend ids that are not in the current view are
		// skipped.
		if (friendIds != null) {
			dests = new ArrayList<Address>();
			for (Address address : addresses) {
				String id = new String(((ExtendedUUID) address).get("id"), "utf-8");
				for (String friendId : friendIds) {
					if (id.equals(friendId)) {
						dests.add(address);
						break;
					}
				}
			}
		}
		// Worked case with view {A (self), B, C}. Friends [B, C] give {B, C}; adding A makes 3
		// entries, equal to the view size, so dests becomes null and the call goes to the whole
		// view. Friends [B] give {B, A}, 2 < 3, so A is removed and only B is called.
		if (dests != null && !dests.contains(controlBus.getAddress())) {
			dests.add(controlBus.getAddress());
		}
		if (dests != null && dests.size() == addresses.size()) {
			dests = null;
		}
		if (dests != null && dests.size() < addresses.size()) {
			dests.remove(controlBus.getAddress());
		}
		// Waits up to 10000 ms for every addressed member to reply.
		RequestOptions opts = new RequestOptions(ResponseMode.GET_ALL, 10000L, false);
		if (dests != null) {
			opts.setAnycasting(true);
		}
		// content.array() sends the whole backing array regardless of position and limit, and it
		// throws for buffers that are not array-backed.
		RspList<Integer> result = classRpcDispatcher.callRemoteMethods(dests, "receiveInClass",
				new Object[] { myId, what, content.array() }, new Class<?>[] { String.class, int.class, byte[].class },
				opts);
		String resp = "";
		// Builds one JSON entry per response, keyed by the responder's id, holding its returned
		// int or 0 if nothing was received, e.g. {"B":1,"C":0}.
		for (Rsp<Integer> rsp : result.values()) {
			resp += "\"" + new String(((ExtendedUUID) rsp.getSender()).get("id"), "utf-8") + "\":"
					+ (rsp.wasReceived() ? rsp.getValue() : 0) + ",";
		}
		if (resp.length() > 0) {
			resp = resp.substring(0, resp.length() - 1);
		}
		resp = "{" + resp + "}";
		return resp;
	}

	/**
	 * Entry point for the remote call, since the RPC carries a byte[] rather than a ByteBuffer.
	 */
	public int receiveInClass(String fromId, int what, byte[] content) throws Exception {
		return receiveInClass(fromId, what, ByteBuffer.wrap(content));
	}

	@Override
	public int receiveInClass(String fromId, int what, ByteBuffer content) throws Exception {
		return client.receiveInClass(fromId, what, content);
	}

	@Override
	public void sendScreen(List<String> friendIds, ByteBuffer screen) throws Exception {
		JChannel dataBus;
		MessageDispatcher classMessageDispatcher;
		// The bus follows the role given at construction: a teacher casts on "-dat4t" and a
		// student on "-dat4s".
		if (isTeacher) {
			dataBus = dataBus4Teacher;
			classMessageDispatcher = classMessageDispatcher4Teacher;
		} else {
			dataBus = dataBus4Students;
			classMessageDispatcher = classMessageDispatcher4Students;
		}
		if (dataBus == null || dataBus.isClosed() || classMessageDispatcher == null) {
			return;
		}
		Collection<Address> dests = null;
		List<Address> addresses = dataBus.getView().getMembers();
		if (friendIds != null) {
			dests = new ArrayList<Address>();
			for (Address address : addresses) {
				String id = new String(((ExtendedUUID) address).get("id"), "utf-8");
				for (String friendId : friendIds) {
					if (id.equals(friendId)) {
						dests.add(address);
						break;
					}
				}
			}
		}
		if (dests != null && !dests.contains(dataBus.getAddress())) {
			dests.add(dataBus.getAddress());
		}
		if (dests != null && dests.size() == addresses.size()) {
			dests = null;
		}
		// Same destination rules as sendInClass, but nothing waits for replies (GET_NONE).
		if (dests != null && dests.size() < addresses.size()) {
			dests.remove(dataBus.getAddress());
		}
		RequestOptions opts = new RequestOptions(ResponseMode.GET_NONE, 5000L, false);
		if (dests != null) {
			opts.setAnycasting(true);
		}
		classMessageDispatcher.castMessage(dests, new Message(null, screen.array()), opts);
	}

	@Override
	public void receiveScreen(String fromId, ByteBuffer screen) throws Exception {
		client.receiveScreen(fromId, screen);
	}

	/**
	 * Returns the empty string when stopped; otherwise it returns whatever the cache holds under
	 * "t".
	 */
	@Override
	public String getTeacherId() {
		if (teacherId != null) {
			return teacherId.get("t");
		} else {
			return "";
		}
	}

	@Override
	public void join(String groupId) throws Exception {
		// Leaving first keeps at most one group channel open.
		leave();

		groupBus = new JChannel("udp.xml");
		groupBus.setName(myId);
		// Unlike the class buses, own messages are delivered back here, so the sender also gets
		// its own group messages.
		groupBus.setDiscardOwnMessages(false);

		groupBus.addAddressGenerator(new AddressGenerator() {
			@Override
			public Address generateAddress() {
				ExtendedUUID address = ExtendedUUID.randomUUID();
				try {
					address.put("id", ClassComm.this.myId.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return address;
			}
		});

		groupMessageDispatcher = new MessageDispatcher(groupBus, new RequestHandler() {
			@Override
			public Object handle(final Message msg) throws Exception {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Dialog d = readDialog(msg.getBuffer());
							receiveInGroup(new String(((ExtendedUUID) msg.getSrc()).get("id"), "utf-8"), d.what,
									ByteBuffer.wrap(d.content));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				return null;
			}
		});
		groupMessageDispatcher.setMembershipListener(this);

		// The cluster name is classId + "-" + groupId, so groups with the same id in different
		// classes stay apart.
		groupBus.connect(classId + "-" + groupId);
	}

	@Override
	public void sendInGroup(List<String> friendIds, int what, ByteBuffer content) throws Exception {
		if (groupBus == null || groupBus.isClosed() || groupMessageDispatcher == null) {
			return;
		}
		Collection<Address> dests = null;
		List<Address> addresses = groupBus.getView().getMembers();
		if (friendIds != null) {
			dests = new ArrayList<Address>();
			for (Address address : addresses) {
				String id = new String(((ExtendedUUID) address).get("id"), "utf-8");
				for (String friendId : friendIds) {
					if (id.equals(friendId)) {
						dests.add(address);
						break;
					}
				}
			}
		}
		if (dests != null && !dests.contains(groupBus.getAddress())) {
			dests.add(groupBus.getAddress());
		}
		// The own address is never removed here, so an anycast still reaches the sender. With view
		// {A (self), B, C} and friends [B], the message goes to B and A.
		if (dests != null && dests.size() == addresses.size()) {
			dests = null;
		}
		Message msg = new Message(null, writeDialog(new Dialog(what, content.array())));
		RequestOptions opts = new RequestOptions(ResponseMode.GET_NONE, 5000L, false);
		if (dests != null) {
			opts.setAnycasting(true);
		}
		groupMessageDispatcher.castMessage(dests, msg, opts);
	}

	@Override
	public void receiveInGroup(String fromId, int what, ByteBuffer content) throws Exception {
		client.receiveInGroup(fromId, what, content);
	}

	/**
	 * Layout is a 4-byte big-endian what followed by the content bytes; null content yields just
	 * the 4 bytes.
	 */
	private static byte[] writeDialog(Dialog d) {
		byte[] data = d.content != null ? d.content : new byte[0];
		ByteBuffer buf = ByteBuffer.allocate(4 + data.length);
		buf.putInt(d.what);
		buf.put(data);
		return buf.array();
	}

	/**
	 * Reverses writeDialog. A payload shorter than 4 bytes throws BufferUnderflowException.
	 */
	private static Dialog readDialog(byte[] raw) {
		ByteBuffer buf = ByteBuffer.wrap(raw);
		int what = buf.getInt();
		byte[] data = new byte[buf.remaining()];
		buf.get(data);
		return new Dialog(what, data);
	}

	@Override
	public void leave() {
		if (groupBus != null) {
			groupBus.close();
			groupBus = null;
		}
		if (groupMessageDispatcher != null) {
			groupMessageDispatcher.stop();
			groupMessageDispatcher = null;
		}
	}

	/**
	 * Class views are recognised by identity with controlBus's current view and group views by
	 * identity with groupBus's current view. Views that match neither are not reported.
	 */
	@Override
	public void viewAccepted(View view) {
		// A merge is reported as a view of its bus, class or group, with ids from all subgroups
		// deduplicated in first-seen order. The channel keeps a merge as a plain view with the
		// same id.
		if (view instanceof MergeView) {
			MergeView mview = (MergeView) view;
			List<View> subviews = mview.getSubgroups();
			List<String> list = new ArrayList<String>();
			for (View v : subviews) {
				try {
					List<String> ids = listize(v);
					for (String id : ids) {
						if (!list.contains(id)) {
							list.add(id);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			try {
				View groupView = getGroupView();
				if (groupView != null && groupView.getViewId().equals(view.getViewId())) {
					perceptInGroup(list);
				} else {
					perceptInClass(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (view == getClassView()) {
			try {
				perceptInClass(listize(view));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (view == getGroupView()) {
			try {
				perceptInGroup(listize(view));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps members to their ids, keeping the view's member order.
	 */
	private List<String> listize(View view) throws UnsupportedEncodingException {
		List<Address> addresses = view.getMembers();
		List<String> list = new ArrayList<String>();
		for (Address address : addresses) {
			list.add(new String(((ExtendedUUID) address).get("id"), "utf-8"));
		}
		return list;
	}

	private View getClassView() {
		if (controlBus != null && controlBus.isConnected()) {
			return controlBus.getView();
		} else {
			return null;
		}
	}

	private View getGroupView() {
		if (groupBus != null && groupBus.isConnected()) {
			return groupBus.getView();
		} else {
			return null;
		}
	}

	@Override
	public void perceptInClass(List<String> view) throws Exception {
		client.perceptInClass(view);
	}

	@Override
	public void perceptInGroup(List<String> view) throws Exception {
		client.perceptInGroup(view);
	}

	// Stop

	@Override
	public void stop() {
		_stop();
		stopped = true;
	}

	/**
	 * Each field is checked and nulled, so stopping after a partial start touches only what was
	 * opened, and a later start builds fresh channels.
	 */
	private void _stop() {
		if (controlBus != null) {
			controlBus.close();
			controlBus = null;
		}
		if (classRpcDispatcher != null) {
			classRpcDispatcher.stop();
			classRpcDispatcher = null;
		}
		if (dataBus4Students != null) {
			dataBus4Students.close();
			dataBus4Students = null;
		}
		if (classMessageDispatcher4Students != null) {
			classMessageDispatcher4Students.stop();
			classMessageDispatcher4Students = null;
		}
		if (dataBus4Teacher != null) {
			dataBus4Teacher.close();
			dataBus4Teacher = null;
		}
		if (classMessageDispatcher4Teacher != null) {
			classMessageDispatcher4Teacher.stop();
			classMessageDispatcher4Teacher = null;
		}
		// Closes any group as well, so after stop no channel of this member stays open.
		leave();
		if (teacherId != null) {
			teacherId.stop();
			teacherId = null;
		}
	}

}
