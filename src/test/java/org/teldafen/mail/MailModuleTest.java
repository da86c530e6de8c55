/*
 * Sets up a temporary module folder, GreenMail and the kernel once, and all tests share them. Each
 * test gives its processor its own user and id, and a config file named after the user. Each test
 * drives the transport through active:mailproc URIs. Polling runs on the transport's own thread,
 * so tests wait with await on three kinds of result: status XML, what the Recorder accessor
 * collected in mRecorded, or GreenMail's mailbox counts. Registered processors stay registered
 * across tests, because no test restarts the kernel except storeConfigAndLoad.
 */
package org.teldafen.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.teldafen.mail.representation.MessageBodyPartAspect;
import org.teldafen.mail.traccessor.MailTransport;
import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.netkernel.layer1.nkf.NKFException;
import org.teldafen.netkernel.layer1.nkf.impl.Kernel;
import org.teldafen.netkernel.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.netkernel.layer1.representation.BooleanAspect;
import org.teldafen.netkernel.layer1.representation.MultiPartAspect;
import org.teldafen.netkernel.layer1.representation.StringAspect;
import org.teldafen.netkernel.layer1.representation.VoidAspect;
import org.teldafen.netkernel.xml.representation.IXAspect;

/**
 * Runs the module, from its own module.xml, in the stand-in kernel against GreenMail on the
 * default POP3 and IMAP ports.
 */
public class MailModuleTest {

	/**
	 * Static fields, because JUnit builds a new instance for each test while the servers and
	 * kernel live for the whole class.
	 */
	private static GreenMail mGreenMail;
	private static File mFolder;
	private static Kernel mKernel;
	// Header XML and body text of each message that reached active:record
	private static List mRecorded = Collections.synchronizedList(new ArrayList());

	@BeforeClass
	public static void setUp() throws Exception {
		mFolder = Files.createTempDirectory("mailmodule").toFile();
		// Files.copy does not create parent directories, so etc has to exist first.
		new File(mFolder, "etc").mkdir();
		String[] files = { "module.xml", "etc/MailTransportConfig.xml" };
		// From the sources, as a try's stored processors stay in target/classes
		for (int i = 0; i < files.length; i++)
			Files.copy(new File("src/main/resources", files[i]).toPath(), new File(mFolder, files[i]).toPath());
		mGreenMail = new GreenMail(new ServerSetup[] { new ServerSetup(110, "localhost", "pop3"), new ServerSetup(143, "localhost", "imap") });
		mGreenMail.start();
		// Started after GreenMail, so the servers are up before any processor is registered.
		mKernel = startKernel();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Stopped in the reverse order of startup.
		mKernel.stop();
		mGreenMail.stop();
	}

	@Test
	public void fetchOverPop3() throws Exception {
		GreenMailUser user = mGreenMail.setUser("pop@localhost", "pop", "secret");
		// A fetch reads the config directly, without registering an id.
		String fetch = "active:mailproc-fetch+config@" + config("pop", "pop", "");
		// An empty mailbox gives a VoidAspect instead of parts.
		assertTrue(issue(fetch) instanceof VoidAspect);
		deliver(user, "Report", "See attached", new byte[] { 1, 2, 3 });
		Map parts = ((MultiPartAspect)issue(fetch)).getParts();
		assertTrue(((IXAspect)part(parts, "header")).getXDA().toString().contains("<subject>Report</subject>"));
		assertEquals("See attached", new String(((MessageBodyPartAspect)part(parts, "body")).getBytes()));
		// Attachments are named from 1, beside the parts named header and body.
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((MessageBodyPartAspect)part(parts, "attachment1")).getBytes());
		// A message of one part that is not text
		deliver(user, "Binary", null, new byte[] { 4, 5, 6 });
		parts = ((MultiPartAspect)issue(fetch)).getParts();
		// With no text part, the single binary part becomes the body.
		assertArrayEquals(new byte[] { 4, 5, 6 }, ((MessageBodyPartAspect)part(parts, "body")).getBytes());
		// A fetch that fails after connecting closes its connection; the poll thread may hold one
		for (int i = 0; i < 2; i++)
			assertError("active:mailproc-fetch+config@" + config("pop", "imap", "<mailFolder>Nowhere</mailFolder>", ""), "Nowhere not found");
		// Where /proc/net/tcp and tcp6 are absent, connectionsToPort returns 0, so this check
		// always passes.
		assertTrue(connectionsToPort(143) <= 1);
	}

	@Test
	public void registerAndStartOverImap() throws Exception {
		final GreenMailUser user = mGreenMail.setUser("imap@localhost", "imap", "secret");
		issue("active:mailproc-register+id@imap+config@" + config("imap", "imap", ""));
		assertTrue(((BooleanAspect)issue("active:mailproc-start+id@imap")).isTrue());
		// One binary and one text message, so both kinds of body reach active:record.
		deliver(user, "Binary imap", null, new byte[] { 65 });
		deliver(user, "Hello imap", "Body text", null);
		await(() -> recorded("Hello imap") != null && recorded("Binary imap") != null);
		assertTrue(recorded("Hello imap").contains("<to>imap@localhost</to>"));
		// A record is header XML followed by body text, so the body is at its end.
		assertTrue(recorded("Hello imap").endsWith("Body text"));
		await(() -> status("imap").contains("<processed>2</processed>"));
		assertTrue(status("imap").contains("<active>true</active>"));
		// The status includes the whole config in MailProcessorToXML's field order, and this check
		// depends on that order.
		assertTrue(status("imap").contains("<username>imap</username><password>secret</password><processURI>active:record</processURI>"));
		// deleteProcessed empties the mailbox
		await(() -> mGreenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount() == 0);
	}

	@Test
	public void filterRule() throws Exception {
		GreenMailUser user = mGreenMail.setUser("filter@localhost", "filter", "secret");
		issue("active:mailproc-register+id@filter+config@" + config("filter", "imap", "<filters><rule><field>subject</field><match>^Invoice</match></rule></filters>"));
		issue("active:mailproc-start+id@filter");
		deliver(user, "Hello filter", "Not an invoice", null);
		deliver(user, "Invoice 7", "An invoice", null);
		await(() -> recorded("Invoice 7") != null);
		// Awaited apart from the recorded message, because the two counters can update in either
		// order.
		await(() -> status("filter").contains("<rejected>1</rejected>"));
		assertNull(recorded("Hello filter"));
		assertTrue(status("filter").contains("<processed>1</processed>"));
	}

	@Test
	public void leftAndPreservedMailStaysOnTheServer() throws Exception {
		GreenMailUser user = mGreenMail.setUser("left@localhost", "left", "secret");
		// Giving options replaces the default deleteProcessed, so processed messages stay, and
		// preserveFiltered keeps rejected ones.
		issue("active:mailproc-register+id@left+config@" + config("left", "imap", "<preserveFiltered/>", "<filters><rule><field>subject</field><match>^Invoice</match></rule></filters>"));
		issue("active:mailproc-start+id@left");
		deliver(user, "Hello left", "Not an invoice", null);
		deliver(user, "Invoice 1", "An invoice", null);
		await(() -> recorded("Invoice 1") != null && status("left").contains("<rejected>1</rejected>"));
		// A later poll passes over the two seen messages
		deliver(user, "Invoice 2", "An invoice", null);
		await(() -> recorded("Invoice 2") != null && status("left").contains("<processed>2</processed>"));
		// Still 1, so the message rejected on the first poll was not filtered again on the later
		// poll.
		assertTrue(status("left").contains("<rejected>1</rejected>"));
		// All three messages stay: two processed and one rejected.
		assertEquals(3, mGreenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
	}

	@Test
	public void stopAndRemove() throws Exception {
		mGreenMail.setUser("stop@localhost", "stop", "secret");
		issue("active:mailproc-register+id@stop+config@" + config("stop", "pop", ""));
		issue("active:mailproc-start+id@stop");
		assertTrue(((BooleanAspect)issue("active:mailproc-stop+id@stop")).isTrue());
		// Stop keeps the processor registered, so its status can still be read.
		assertTrue(status("stop").contains("<active>false</active>"));
		assertTrue(((BooleanAspect)issue("active:mailproc-remove+id@stop")).isTrue());
		// Only remove takes the id out of the global status.
		assertFalse(globalStatus().contains("<id>stop</id>"));
	}

	@Test
	public void globalStatusListsEachProcessor() throws Exception {
		// Two ids can share one config file, and neither is started, so both stay inactive.
		String config = config("global", "pop", "");
		issue("active:mailproc-register+id@global1+config@" + config);
		issue("active:mailproc-register+id@global2+config@" + config);
		String status = globalStatus();
		// "mail" is the transport id that startKernel waits for.
		assertTrue(status.startsWith("<MailTransportStatus><id>mail</id>"));
		assertTrue(status.contains("<mailProcessorStatus><id>global1</id><active>false</active>"));
		assertTrue(status.contains("<mailProcessorStatus><id>global2</id><active>false</active>"));
	}

	@Test
	public void storeConfigAndLoad() throws Exception {
		mGreenMail.setUser("kept@localhost", "kept", "secret");
		issue("active:mailproc-register+id@kept+config@" + config("kept", "imap", "<filters><rule><field>from</field><match>sender</match></rule></filters>"));
		issue("active:mailproc-start+id@kept");
		assertTrue(((BooleanAspect)issue("active:mailproc-store-config")).isTrue());
		// Drops every registered processor held in memory, so only the file written by
		// store-config can bring kept back.
		mKernel.stop();
		mKernel = startKernel();
		// Awaited, because the new kernel may load the stored config after startKernel returns.
		await(() -> globalStatus().contains("<id>kept</id><active>true</active>"));
		assertTrue(status("kept").contains("<username>kept</username>"));
		// The options and filter survive the round trip through the stored file.
		assertTrue(status("kept").contains("<deleteProcessed/></options><filters><rule><field>from</field><match>sender</match></rule></filters>"));
	}

	@Test
	public void failingMailboxStopsProcessorWhenRetriesRunOut() throws Exception {
		// No such user: each poll fails, and the fourth failure outruns the 3 default retries
		issue("active:mailproc-register+id@failing+config@" + config("failing", "pop", ""));
		issue("active:mailproc-start+id@failing");
		// No GreenMail user was created for "failing", so every poll fails until the retries run
		// out.
		await(() -> status("failing").contains("<active>false</active>"));
	}

	@Test
	public void errors() throws Exception {
		// Each of these needs an id that is registered already.
		String[] types = { "start", "status", "remove" };
		for (int i = 0; i < types.length; i++)
			assertError("active:mailproc-" + types[i] + "+id@none", "Mail processor none does not exist");
		String register = "active:mailproc-register+id@twice+config@" + config("twice", "pop", "");
		issue(register);
		assertError(register, "Mail processor twice already exists");
		// "smtp" is neither pop nor imap, so registration fails even though the config file is
		// written.
		assertError("active:mailproc-register+id@smtp+config@" + config("smtp", "smtp", ""), "Unknown mailbox type");
	}

	// Records the header and body of each message that it receives
	static class Recorder extends NKFAccessorImpl {
		Recorder() {
			super(4, true, 1);
		}

		public void processRequest(INKFConvenienceHelper context) throws Exception {
			// The header and body arrive as named arguments of the request.
			IXAspect header = (IXAspect)context.sourceAspect("this:param:header", IXAspect.class);
			MessageBodyPartAspect body = (MessageBodyPartAspect)context.sourceAspect("this:param:body", MessageBodyPartAspect.class);
			// The header comes before the body, which recorded() and the endsWith checks rely on.
			mRecorded.add(header.getXDA().toString() + new String(body.getBytes()));
			context.setResponse(context.createResponseFrom(new VoidAspect()));
		}
	}

	/**
	 * A single-method interface of its own, so the lambdas passed to await can throw checked
	 * exceptions.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	// Polls the condition for up to 30 seconds
	private static void await(Condition aCondition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!aCondition.holds()) {
			// Checked before each sleep, so a condition that never holds fails the test after
			// about 30 s.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// At 200 ms a step, that allows about 150 checks.
			Thread.sleep(200);
		}
	}

	// Loads the module folder, maps active:record and waits for the transport to register its id
	private static Kernel startKernel() throws Exception {
		Kernel kernel = new Kernel(mFolder);
		// Mapped before the wait, so active:record exists by the time any processor can deliver to
		// it.
		kernel.map("active:record", new Recorder());
		// The transport registers under "mail" once the module has loaded.
		await(() -> MailTransport.getMailTransport("mail") != null);
		return kernel;
	}

	// Writes a config for the mailbox of the user named aName and returns its URI
	private static String config(String aName, String aType, String aFilters) throws Exception {
		// Processed messages are deleted unless a test passes its own options.
		return config(aName, aType, "<deleteProcessed/>", aFilters);
	}

	private static String config(String aName, String aType, String aOptions, String aFilters) throws Exception {
		// Values go into the XML without escaping, so names must be plain XML text. With
		// pollInterval 1, a running processor polls one second after its last poll. For example,
		// config("pop", "pop", "") writes pop.xml and returns "ffcpl:/pop.xml".
		String xml = "<mailProcessor><host>localhost</host><username>" + aName + "</username><password>secret</password>"
				+ "<processURI>active:record</processURI><pollInterval>1</pollInterval><type>" + aType + "</type>"
				+ "<options>" + aOptions + "</options>" + aFilters + "</mailProcessor>";
		// An existing file of the same name is overwritten.
		Files.write(new File(mFolder, aName + ".xml").toPath(), xml.getBytes("UTF-8"));
		return "ffcpl:/" + aName + ".xml";
	}

	private static void deliver(GreenMailUser aUser, String aSubject, String aText, byte[] aAttachment) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom("sender@localhost");
		message.setRecipients(Message.RecipientType.TO, aUser.getEmail());
		message.setSubject(aSubject);
		// With no attachment, the message is plain text.
		if (aAttachment == null)
			message.setText(aText);
		else if (aText == null)
			message.setDataHandler(new DataHandler(new ByteArrayDataSource(aAttachment, "application/octet-stream")));
		else {
			// With both, the message is multipart: text first, then a file named data.bin.
			MimeBodyPart body = new MimeBodyPart();
			body.setText(aText);
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(aAttachment, "application/octet-stream")));
			attachment.setFileName("data.bin");
			message.setContent(new MimeMultipart(body, attachment));
		}
		// Brings the MIME headers up to date before GreenMail stores the message.
		message.saveChanges();
		aUser.deliver(message);
	}

	private static IURAspect issue(String aURI) throws Exception {
		// Kernel errors come out as NKFException, which assertError catches.
		return mKernel.issue(aURI).getAspect(IURAspect.class);
	}

	private static String status(String aId) throws Exception {
		return ((StringAspect)issue("active:mailproc-status+id@" + aId)).getString();
	}

	private static String globalStatus() throws Exception {
		return ((StringAspect)issue("active:mailproc-global-status")).getString();
	}

	private static IURAspect part(Map aParts, String aName) {
		return ((IURRepresentation)aParts.get(aName)).getAspect(IURAspect.class);
	}

	// What active:record received for the subject, or null
	private static String recorded(String aSubject) {
		// Iterating a synchronizedList needs its lock, because Recorder adds to it from the
		// kernel's threads.
		synchronized (mRecorded) {
			for (Iterator it = mRecorded.iterator(); it.hasNext();) {
				String record = (String)it.next();
				// The first record whose header has that subject.
				if (record.contains("<subject>" + aSubject + "</subject>"))
					return record;
			}
		}
		return null;
	}

	// Established connections from this machine to the port, as Linux lists them
	private static int connectionsToPort(int aPort) throws Exception {
		int count = 0;
		// The port as four uppercase hex digits, so 143 gives ":008F".
		String port = String.format(":%04X", aPort);
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			if (new File(table).exists())
				for (String line : Files.readAllLines(new File(table).toPath())) {
					String[] fields = line.trim().split("\\s+");
					// The header line does not match, because its third column is a column name
					// that never ends in a hex port.
					if (fields[2].endsWith(port) && fields[3].equals("01"))
						count++;
				}
		return count;
	}

	private static void assertError(String aURI, String aMessage) throws Exception {
		try {
			issue(aURI);
			// fail throws AssertionError, not NKFException, so a missing error is not caught
			// below.
			fail(aURI + " gave no error");
		} catch (NKFException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(aMessage));
		}
	}
}
