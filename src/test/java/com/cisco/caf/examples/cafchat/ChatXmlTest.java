/*
 * Drives the chat's singletons directly. It renames this process's own user and checks the escaped
 * XML that CafChatMain produces. It then feeds CafChatMain.parseXML two successive states from
 * another user and checks that Users and Conversations took in the user, the conversation and both
 * messages. Next it points the client settings at a stub forwarder and starts CafAdapter. A raw
 * XmcpPeer then checks that publishing my user sends my user and conversation, and that a peer's
 * publish and unpublish add and remove a user. Because these classes are singletons, state from
 * the first part carries into the second.
 */
package com.cisco.caf.examples.cafchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.caf.examples.shared.ClientConfigurationStore;
import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.XmcpPeer;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.XmcpForwarder;

/**
 * One chat's published state read by another: users and conversations through CafChatMain's XML,
 * and through CafAdapter and the forwarder.
 */
class ChatXmlTest {

	/**
	 * What Bob's chat publishes: his user and the conversation with Ann holding his last message
	 */
	private static String state(User bob, UUID conversationId, TextMessage last) {
		// Builds the same CafChat wrapper that CafChatMain produces: Bob's user, then a
		// conversation whose participants are Bob and this process's user.
		return "<CafChat>" + bob.generateXML() + "<Conversation conversationId='" + conversationId + "'>" + last.generateXML()
				+ "<Participant userId='" + bob.getUserId() + "'/><Participant userId='" + Users.getInstance().getMyUser().getUserId()
				+ "'/></Conversation></CafChat>";
	}

	/**
	 * Set as user.home below; saveProps resolves the file from user.home on each call, so any
	 * saved settings would go to this temporary directory.
	 */
	@TempDir
	Path _home;

	@Test
	void anotherChatsStateReachesUsersAndConversations() throws Exception {
		Users users = Users.getInstance();
		User me = users.getMyUser();
		me.setUserName("Ann & <Co>");
		String myState = CafChatMain.getInstance().generateXML();
		// Checks that &, < and > in the name are written as entities, and that my user opens the
		// state.
		assertTrue(myState.startsWith("<CafChat><User userName='Ann &amp; &lt;Co&gt;' userId='" + me.getUserId() + "'/>"));

		User bob = new User("Bob");
		UUID conversationId = UUID.randomUUID();
		// The text holds single quotes, which also delimit the attributes; the assertions below
		// show it comes back intact.
		CafChatMain.getInstance().parseXML(state(bob, conversationId, new TextMessage(bob.getUserId(), 1000L, "hi 'Ann'")));

		assertEquals("Bob", users.getUser(bob.getUserId()).getUserName());
		Conversation received = Conversations.getInstance().getConversation(conversationId);
		assertNotNull(received);
		assertTrue(received.containsParticipant(me.getUserId()));
		assertEquals("hi 'Ann'", received.getMessages().get(0).getMessage());
		assertEquals(1000L, received.getMessages().get(0).getTimestamp());

		// His next state adds a message; the two are merged
		bob.setUserName("Bobby");
		// Bob's id is already known, so Users.parseXML takes the modify path and replaces the
		// stored user with the renamed one.
		CafChatMain.getInstance().parseXML(state(bob, conversationId, new TextMessage(bob.getUserId(), 2000L, "second")));
		assertEquals("Bobby", users.getUser(bob.getUserId()).getUserName());
		received = Conversations.getInstance().getConversation(conversationId);
		assertEquals(2, received.getMessages().size());

		// Users holds me and Bob
		int count = 0;
		for (User user : users) {
			count++;
			assertTrue(user.getUserId().equals(me.getUserId()) || user.getUserId().equals(bob.getUserId()));
		}
		assertEquals(2, count);
		// notifyUserRemoved drops Bob from both the list and the id map, so getUser then returns
		// null.
		users.notifyUserRemoved(users.getUser(bob.getUserId()));
		assertEquals(null, users.getUser(bob.getUserId()));

		// Through the forwarder: my state reaches another chat, and Carl's comes and goes
		System.setProperty("user.home", _home.toString());
		XmcpForwarder forwarder = new XmcpForwarder(0).start();
		// Points the client settings at the stub's port before CafAdapter.getInstance is first
		// called below.
		ClientConfigurationStore.getInstance().setProp("Port", String.valueOf(forwarder.getPort()));
		CafAdapter.getInstance();
		try (XmcpPeer peer = new XmcpPeer(forwarder.getPort(), 2)) {
			// Subscribes to service 638, sub-service 1, for any instance, to receive this chat's
			// publications.
			peer.subscribe(638, 1, Service.getAnyServiceInstance());
			users.modifyMyUser();
			// The published text still holds the conversation from the first part, because the
			// singletons keep their state.
			String published = peer.next().getAttribute(AttributeType.ServiceData).getStringValue();
			assertTrue(published.contains("userId='" + me.getUserId() + "'"), published);
			assertTrue(published.contains("conversationId='" + conversationId + "'"), published);

			User carl = new User("Carl");
			// Carl's user id is the service instance, and the ServiceData is a CafChat document
			// that holds only his user.
			peer.publish(638, 1, carl.getUserId(), 1, "<CafChat>" + carl.generateXML() + "</CafChat>");
			// Polls because the publication reaches Users on another thread.
			XmcpPeer.await(() -> users.getUser(carl.getUserId()) != null);
			peer.unpublish(638, 1, carl.getUserId());
			XmcpPeer.await(() -> users.getUser(carl.getUserId()) == null);
		}
		// Shut down before the forwarder closes.
		CafAdapter.getInstance().shutdown();
		forwarder.close();
	}
}
