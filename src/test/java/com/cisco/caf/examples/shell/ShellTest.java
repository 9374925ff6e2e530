/*
 * Drives Shell by passing command lines to processCommand and reading what it prints, with
 * System.out sent to one shared buffer. One XmcpForwarder and a settings file holding its port are
 * set up once for all tests, and XmcpPeer acts as a second XMCP party that receives the shell's
 * publications and publishes services for it to find. The tests cover parameter parsing, the
 * forwarder settings, publish and subscribe, history recall, a new Shell replaying saved commands,
 * and exit at the end of input in a separate JVM.
 */
package com.cisco.caf.examples.shell;

import static com.cisco.caf.xmcp.XmcpPeer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.caf.xmcp.Attributes.AttributeType;
import com.cisco.caf.xmcp.Message.Message;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.XmcpPeer;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.XmcpForwarder;

/**
 * Shell commands through processCommand, against the stand-in forwarder.
 */
class ShellTest {

	@TempDir
	static Path _home;
	private static XmcpForwarder _forwarder;
	private static final ByteArrayOutputStream _out = new ByteArrayOutputStream();
	private static PrintStream _stdout;

	@BeforeAll
	static void setUp() throws Exception {
		// Set before any Shell is built, so that the settings and saved commands are read from and
		// written to this folder.
		System.setProperty("user.home", _home.toString());
		_forwarder = new XmcpForwarder(0).start();
		try (FileWriter out = new FileWriter(_home.resolve("clientConfiguration.properties").toFile())) {
			out.write("Port=" + _forwarder.getPort() + "\n");
		}
		_stdout = System.out;
		// Autoflush makes each println reach _out at once, including output printed on the
		// client's own threads, which the tests search for.
		System.setOut(new PrintStream(_out, true));
	}

	@AfterAll
	static void tearDown() throws Exception {
		System.setOut(_stdout);
		_forwarder.close();
	}

	/**
	 * Clears the buffer first so that the result holds only this command's output; output printed
	 * later on other threads still lands in _out, so some tests await on _out itself.
	 */
	private static String run(Shell shell, String line) {
		_out.reset();
		shell.processCommand(line);
		return _out.toString();
	}

	@Test
	void theEndOfTheInputExits() throws Exception {
		// Runs Shell's main in a fresh JVM with the same class path and home folder; closing its
		// standard input at once must end it with exit code 0 within 30 seconds.
		Process shell = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + _home, "-cp", System.getProperty("java.class.path"), Shell.class.getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		shell.getOutputStream().close();
		boolean ended = shell.waitFor(30, TimeUnit.SECONDS);
		// Kills the child even if it hung, before the assertions, so no process outlives the test.
		shell.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, shell.exitValue());
	}

	@Test
	void setForwarderKeepsTheAddressAndTheDomainApart() throws Exception {
		Shell shell = new Shell();
		// The -a value carries host:port and -d the domain; show forwarder must list them in
		// separate fields.
		run(shell, "set forwarder -v=2.0 -a=localhost:" + _forwarder.getPort() + " -d=42");
		// The client connects in the background, so the test polls until the status reads
		// Connected.
		await(() -> run(shell, "show forwarder").contains("status: Connected"));
		assertTrue(run(shell, "show forwarder").contains("Forwarder:{localhost}"));
		assertTrue(run(shell, "show forwarder").contains("Domain:{42}"));
	}

	@Test
	void testCommandParsesParameters() {
		// Expected parsing: keys come out lower case (B becomes b), spaces around = are allowed,
		// double quotes group words and the double space inside becomes one, a backslash escapes a
		// single quote, and a parameter whose quote never closes is dropped.
		String output = run(new Shell(), "test -a=1 -B = \"x  y\" -c='it\\'s' -open='never closed");
		assertTrue(output.contains("\ta=1\n"));
		assertTrue(output.contains("\tb=x y\n"));
		assertTrue(output.contains("\tc=it's\n"));
		assertTrue(!output.contains("open"));
	}

	@Test
	void servicesArePublishedSubscribedRecalledAndReplayed() throws Exception {
		Shell shell = new Shell();
		// Empties the history so the index asserted below starts from this test's first command.
		run(shell, "clear history");
		// The peer subscribes to service 300, subservice 1, any instance, so it receives the
		// notify for pub.
		try (XmcpPeer peer = new XmcpPeer(_forwarder.getPort(), 2)) {
			peer.subscribe(300, 1, Service.getAnyServiceInstance());
			run(shell, "create service pub -i=300.1");
			// The instance is given as four signed 32-bit parts; -2 and -4 come back as 0xFFFFFFFE
			// and 0xFFFFFFFC in the UUID checked after replay.
			run(shell, "set service pub -i=1.-2.3.-4 -p=UDP -a=127.0.0.1:9000 -d='hello world'");
			run(shell, "publish pub");
			Message notify = peer.next();
			assertEquals("hello world", notify.getAttribute(AttributeType.ServiceData).getStringValue());
			assertTrue(run(shell, "publish nothing").contains("Can't find service {nothing}"));
			assertTrue(run(shell, "frobnicate").contains("Unknown command {frobnicate}"));

			run(shell, "create service sub -i=ANY.ANY");
			run(shell, "set service sub -i=ANY");
			run(shell, "subscribe sub");
			UUID instance = UUID.randomUUID();
			// Service 400 matches only through the ANY service id of sub; the shell prints the
			// match from the client's thread.
			peer.publish(400, 2, instance, 1, "from peer");
			await(() -> _out.toString().contains("from peer"));

			// history: the bad lines are not kept
			String history = run(shell, "history");
			// Numbering starts at 0, and the failed publish and the unknown command were not
			// stored.
			assertTrue(history.contains("0 create service pub -i=300.1\n"));
			assertTrue(!history.contains("frobnicate"));
			// !! reruns the last stored line, subscribe sub, which prints the match again.
			run(shell, "!!");
			await(() -> _out.toString().contains("Subscription Filter Matched"));
			// !1 reruns entry 1, the set service line, and !set serv reruns a line beginning with
			// that prefix; both save the configuration.
			assertTrue(run(shell, "!1").contains("Configuration saved"));
			assertTrue(run(shell, "!set serv").contains("Configuration saved"));
			run(shell, "clear history");
			assertTrue(!run(shell, "history").contains("create"));
		}

		// A new shell replays the saved file: same services, ids and instances
		Shell replayed = new Shell();
		// Building a Shell replays the saved commands, so _services already holds both services.
		Service pub = replayed._services.get("pub");
		assertEquals(300, pub.getServiceID());
		// Each half of the UUID joins two parts: 1 and -2 give 0x00000001FFFFFFFE, and 3 and -4
		// give 0x00000003FFFFFFFC.
		assertEquals(new UUID((1L << 32) | 0xFFFFFFFEL, (3L << 32) | 0xFFFFFFFCL), pub.getServiceInstance());
		assertEquals("127.0.0.1:9000", pub.getTransportAddress().toString());
		Service sub = replayed._services.get("sub");
		// The ANY forms saved for sub come back as service id 0xFFFF and the any-instance UUID.
		assertEquals(0xFFFF, sub.getServiceID());
		assertEquals(Service.getAnyServiceInstance(), sub.getServiceInstance());
		try (XmcpPeer peer = new XmcpPeer(_forwarder.getPort(), 2)) {
			run(replayed, "subscribe sub");
			peer.publish(500, 3, UUID.randomUUID(), 1, "after replay");
			await(() -> _out.toString().contains("after replay"));
		}
		// Removing pub leaves one service, and remove services clears the rest.
		run(replayed, "remove service pub");
		assertTrue(run(replayed, "show services").contains("1 Services"));
		run(replayed, "remove services");
		assertTrue(run(replayed, "show services").contains("No services are defined."));
	}
}
