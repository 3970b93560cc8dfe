/*
 * Runs each administrator command-line tool through its main method against the shared Derby test
 * database, then checks what the tool leaves in the database, on disk or on standard output.
 * writeConfiguration writes one configuration file before any test runs. It points every tool at
 * that database and at an attachment folder under a per-run directory, so rows and files made by
 * one test stay in place for the tests after it. Tools that print are wrapped by output, which
 * swaps System.out. Tools that end with System.exit go through runAlone, which starts a child java
 * process on the same class path and returns its exit code and combined output.
 */
package com.milator.cdaily.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.MilaTor.db.SQLTest;
import com.MilaTor.file.FileDeduplicator;
import com.MilaTor.io.BackupPurger;
import com.milator.cdaily.support.db.DatabaseConverter;
import com.milator.cdaily.support.db.LocationConverter;
import com.milator.cdaily.support.db.Schema500;
import com.milator.cdaily.support.misc.AttachmentRepairer;
import com.milator.cdaily.support.security.AuthProviderLDAP;
import com.milator.cdaily.support.update.WinUpdate;
import com.milator.testsupport.DerbyTestDatabase;
import com.milator.testsupport.TestWebApp;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import stubs.DnsServer;

/**
 * The command-line tools (README "Command-line tools"), each run through its main on the Derby test database
 * with a configuration.properties written for it, as an administrator runs them.
 */
public class CommandLineToolsTest
{
	/**
	 * Per-run folder under the build directory; the process id and millisecond clock in its name
	 * keep separate runs from writing into the same place.
	 */
	private static File dir;
	/**
	 * The configuration.properties handed to each tool, written once in writeConfiguration and
	 * read by every test.
	 */
	private static File config;

	@BeforeClass
	public static void writeConfiguration() throws Exception
	{
		String url = DerbyTestDatabase.start();
		dir = new File(TestWebApp.buildDir(), "tools-test-" + ProcessHandle.current().pid() + "-" + System.currentTimeMillis());
		dir.mkdirs();
		// CustomerName and LicensedCalendars reappear in the feature usage report, and
		// AttachmentDirectory is the folder the attachment repairer works in.
		config = write("configuration.properties", "JDBCDriver=org.apache.derby.jdbc.EmbeddedDriver\nJDBCConnectString="
				+ url + "\nDBObjectClass=com.MilaTor.db.support.DerbyDB\nCustomerName=ToolsTest\nPublicUserName=GUEST\nLicensedCalendars=10\n"
				+ "AttachmentDirectory=" + new File(dir, "attachments").getPath() + "\n");
	}

	@AfterClass
	public static void restoreSettings() throws Exception
	{
		// Leaves WebApp reading this class's configuration file once all tests have run.
		WebApp.setPropertiesFile(config);
	}

	/**
	 * Writes UTF-8 text to a path relative to dir and overwrites any existing file; parent folders
	 * are made first, so names such as dedupe/a.txt work.
	 */
	private static File write(String name, String text) throws IOException
	{
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Runs the statements in order on one new connection; the first one that fails throws, and the
	 * rest are not run.
	 */
	private static void sql(String... statements) throws Exception
	{
		try (Connection cn = DerbyTestDatabase.connect(); Statement st = cn.createStatement())
		{
			for (String s : statements)
				st.executeUpdate(s);
		}
	}

	/**
	 * Returns the first column of the first row as text, or null when there is no row; counts come
	 * back as strings, for example "0".
	 */
	private static String query(String select) throws Exception
	{
		try (Connection cn = DerbyTestDatabase.connect(); Statement st = cn.createStatement();
				ResultSet rs = st.executeQuery(select))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * A tool body allowed to throw checked exceptions, so lambdas can call main methods declared
	 * with throws Exception.
	 */
	private interface Tool
	{
		void run() throws Exception;
	}

	/** what a tool prints on standard output */
	private static String output(Tool tool) throws Exception
	{
		// The old stream is restored in finally even when the tool throws, so later tests print to
		// the console again; the text is decoded as UTF-8 to match the PrintStream.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			tool.run();
		}
		finally
		{
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	/** a tool that ends with System.exit, in a JVM of its own: its exit code, then its output */
	private static String[] runAlone(Class<?> tool, String... args) throws Exception
	{
		// Five fixed slots (java, the Derby log setting, -cp, the class path, the class name) then
		// the tool's arguments, so two arguments give an array of seven.
		String[] cmd = new String[5 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Sends the child's Derby log into the per-run folder.
		cmd[1] = "-Dderby.stream.error.file=" + new File(dir, "derby.log").getPath();
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		cmd[4] = tool.getName();
		System.arraycopy(args, 0, cmd, 5, args.length);
		// Standard error is merged into standard output, so one read captures both and the child
		// cannot block on an unread error pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reads until the child closes its output; waitFor then supplies the exit code, which goes
		// first in the result.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] {Integer.toString(p.waitFor()), out};
	}

	@Test
	public void guidAndLocationConverterFillInWhatOlderEventsLack() throws Exception
	{
		// An event with no guid whose address exists only as fields inside xml_data.
		sql("insert into calitem (description, xml_data) values ('Picnic', '<Fields>"
				+ "<Field><Name>Org_PhysicalAddress1</Name><Value>12 Main Street</Value></Field>"
				+ "<Field><Name>Org_PhysicalCity</Name><Value>Springfield</Value></Field>"
				+ "<Field><Name>Org_PhysicalState</Name><Value>IL</Value></Field></Fields>')");

		GUID.main(new String[] {config.getPath()});
		LocationConverter.main(new String[] {config.getPath()});

		// Counts over all events, so events left by other tests must also have a guid.
		assertEquals("0", query("select count(*) from calitem where itemguid is null"));
		// City and state form the address with a leading space, and the street, shortened from
		// Street to St, becomes the location name.
		assertEquals(" Springfield, IL", query("select l.location_address from calitem c join location l"
				+ " on l.location_id=c.location_id where c.description='Picnic'"));
		assertEquals("12 Main St", query("select location_name from location where location_address=' Springfield, IL'"));
	}

	@Test
	public void attachmentRepairerDropsStrayFilesAndRecordsWithoutFiles() throws Exception
	{
		File attachments = new File(dir, "attachments");
		attachments.mkdirs();
		// One event with two attachment records; only the first gets a file on disk.
		sql("insert into calitem (description) values ('With files')");
		int item = Integer.parseInt(query("select max(cal_item_id) from calitem"));
		sql("insert into attachments (file_size, mime_type, file_name) values (5, 'application/octet-stream', 'notes.txt')");
		int kept = Integer.parseInt(query("select max(attachment_id) from attachments"));
		sql("insert into attachments (file_size, mime_type, file_name) values (5, 'text/plain', 'gone.txt')");
		// Taken as the identity value right after kept.
		int gone = kept + 1;
		sql("insert into calitemattachments (cal_item_id, attachment_id, file_name) values (" + item + "," + kept + ",'notes.txt')",
				"insert into calitemattachments (cal_item_id, attachment_id, file_name) values (" + item + "," + gone + ",'gone.txt')");
		// A stored attachment is named by its id plus .upl; stray.tmp matches no record.
		Files.write(new File(attachments, kept + ".upl").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(attachments, "stray.tmp").toPath(), "x".getBytes(StandardCharsets.UTF_8));

		AttachmentRepairer.main(new String[] {config.getPath()});

		assertFalse(new File(attachments, "stray.tmp").exists());
		// The repairer replaces the recorded type: the .txt record saved as
		// application/octet-stream comes back as text/plain.
		assertEquals("text/plain", query("select mime_type from attachments where attachment_id=" + kept));
		// The record whose file is absent is deleted.
		assertEquals("0", query("select count(*) from attachments where attachment_id=" + gone));
	}

	@Test
	public void featureUsageReporterPrintsOneLinePerConfiguration() throws Exception
	{
		InputStream in = System.in;
		// The reporter reads configuration paths from standard input, one per line; System.in is
		// restored in finally.
		System.setIn(new ByteArrayInputStream((config.getPath() + "\n").getBytes(StandardCharsets.UTF_8)));
		// Counted before the run; the fifth column of the report's last row must equal it.
		String events = query("select count(*) from calitem");
		String[] lines;
		try
		{
			// Splits on LF or CRLF, so the checks hold with either line separator.
			lines = output(() -> FeatureUsageReporter.main(new String[0])).split("\r?\n");
		}
		finally
		{
			System.setIn(in);
		}
		// The first line is a quoted CSV header; the last line is this configuration's row, with
		// the customer name first.
		assertTrue(lines[0].startsWith("\"CustomerName\",\"LicensedCalendars\","));
		String[] row = lines[lines.length - 1].split(",");
		assertEquals("\"ToolsTest\"", row[0]);
		assertEquals(events, row[4]);
	}

	@Test
	public void databaseConverterCopiesIntoAnEmptyDatabaseOfTheSchema() throws Exception
	{
		// A BLOB row and an announcement linked to a category, so the copy must carry binary data
		// and join-table links; the link pairs the highest category id with the highest
		// announcement id.
		sql("insert into usermetadata (user_id, meta_type, metakey, meta_content) values (1, 1, 'layout', CAST(X'0102' AS BLOB))",
				"insert into announcement (title) values ('Bake sale')", "insert into ann_category (category_name) values ('School')",
				"insert into ann_cat_ancat select max(category_id), max(announcement_id) from ann_category, announcement");
		File db = new File(dir, "copydb");
		// A second Derby database in the per-run folder, created empty and given the Derby schema
		// script before the copy.
		String url = "jdbc:derby:" + db.getAbsolutePath();
		try (Connection cn = DriverManager.getConnection(url + ";create=true"))
		{
			// The script path is relative, so the test has to run from the folder that contains
			// 002_milator.
			DerbyTestDatabase.runScript(cn, new File("002_milator/src/main/webapp/WEB-INF/sql/DERBY/calendardb.sql"));
		}
		File dest = write("copydb.properties", "JDBCDriver=org.apache.derby.jdbc.EmbeddedDriver\nJDBCConnectString=" + url
				+ "\nDBObjectClass=com.MilaTor.db.support.DerbyDB\n");

		// Source configuration first, destination second.
		DatabaseConverter.main(new String[] {config.getPath(), dest.getPath(), "--yes"});

		try (Connection cn = DriverManager.getConnection(url); Statement st = cn.createStatement())
		{
			ResultSet rs = st.executeQuery("select count(*) from users");
			rs.next();
			// The copy must hold exactly as many users as the source.
			assertEquals(query("select count(*) from users"), rs.getString(1));
			rs = st.executeQuery("select count(*) from usermetadata where metakey='layout'");
			rs.next();
			assertEquals(1, rs.getInt(1));
			rs = st.executeQuery("select a.title from announcement a join ann_cat_ancat x on x.announcement_id=a.announcement_id"
					+ " join ann_category c on c.category_id=x.category_id where c.category_name='School'");
			assertTrue(rs.next());
			assertEquals("Bake sale", rs.getString(1));
		}
	}

	@Test
	public void schemaUpdaterKeepsItsStepTableAndReportsTheMissingScript() throws Exception
	{
		// Schema500 prints each script step it processes; the test expects reading the
		// 400_to_500_pre.sql script to fail, and the convert500 step table to stay empty.
		String out = output(() -> Schema500.main(new String[] {config.getPath()}));

		assertTrue(out, out.contains("processSqlFile(DERBY" + File.separator + "400_to_500_pre.sql)"));
		assertTrue(out, out.contains("IO Error reading SQL command file!"));
		assertEquals("0", query("select count(*) from convert500"));

		// run again on its empty step table: it starts at its first step, not past the last
		out = output(() -> Schema500.main(new String[] {config.getPath()}));
		assertTrue(out, out.contains("IO Error reading SQL command file!"));
		assertEquals("0", query("select count(*) from convert500"));
	}

	@Test
	public void fileDeduplicatorDeletesTheSecondCopyOfAFile() throws Exception
	{
		// The deduplicator's tables are created here in the shared database, so running this test
		// twice against the same database fails on CREATE TABLE.
		sql("CREATE TABLE DeDupePathList (path_id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
				+ " path VARCHAR(1024), priority INTEGER)",
				"CREATE TABLE DeDupeFileList (file_id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
				+ " path_id INTEGER, file_name VARCHAR(255), file_size BIGINT, last_modified TIMESTAMP, hash VARCHAR(64))");
		File files = new File(dir, "dedupe");
		// a.txt and b.txt hold the same bytes; c.txt differs.
		File first = write("dedupe/a.txt", "same");
		File second = write("dedupe/b.txt", "same");
		File other = write("dedupe/c.txt", "other");
		// This tool's file gives the URL as JDBCUrl, not JDBCConnectString.
		File cfg = write("dedupe.properties", "JDBCDriver=org.apache.derby.jdbc.EmbeddedDriver\nJDBCUrl="
				+ DerbyTestDatabase.start() + "\nDBObjectClass=com.MilaTor.db.support.DerbyDB\n");

		// Steps follow the configuration path: CleanDB, ScanDirectory with the folder to scan,
		// then DeleteDuplicates.
		FileDeduplicator.main(new String[] {cfg.getPath(), "CleanDB", "ScanDirectory", files.getPath(), "DeleteDuplicates"});

		assertTrue(other.exists());
		// Exclusive or: exactly one of the two equal files must remain, whichever the tool picks.
		assertTrue("one copy is kept", first.exists() ^ second.exists());
	}

	@Test
	public void authProviderLdapTestMainLogsInAgainstTheDirectory() throws Exception
	{
		// An in-memory LDAP directory listening on a free port (0), with a separate bind account
		// for lookups.
		InMemoryDirectoryServerConfig dc = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		dc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		dc.addAdditionalBindCredentials("cn=lookup,dc=example,dc=org", "lookup-secret");
		dc.setSchema(null); // memberOf
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(dc);
		directory.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
		directory.add("dn: uid=gail,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: gail", "cn: Gail Directory",
				"sn: Directory", "mail: gail@example.org", "userPassword: Aspen-17", "memberOf: cn=staff,dc=example,dc=org");
		directory.startListening();
		// A DNS server on a free port answering for example.org; the JNDI provider URL property
		// points naming lookups at it.
		DnsServer dns = new DnsServer(0, "example.org");
		System.setProperty("java.naming.provider.url", dns.getURL());
		// Its ldap_equivs holds the DN the user entry lists in memberOf, so the new user should
		// join this group.
		sql("insert into groups (group_name, ldap_equivs) values ('Staff', 'cn=staff,dc=example,dc=org')");
		try
		{
			// The test configuration plus an auto-add template, so a directory user missing from
			// users is created from GUEST.
			File cfg = write("ldap-configuration.properties", new String(Files.readAllBytes(config.toPath()),
					StandardCharsets.UTF_8) + "Security.AutoAddUserTemplate=GUEST\n");
			// Connects to the local directory port, searches uid under the base context, and takes
			// the full name from cn and the address from mail.
			File ldap = write("ldap.properties", "ServerName=localhost:" + directory.getListenPort()
					+ "\nSSL_DISCLAIMER=I UNDERSTAND THIS IS A MAJOR SECURITY RISK AND ACCEPT FULL RESPONSIBILITY\n"
					+ "lookupDN=cn=lookup,dc=example,dc=org\nlookupPassword=lookup-secret\nDefaultContext=dc=example,dc=org\n"
					+ "searchField=uid\nGuessDN=no\nfullName=cn\nemailAddress=mail\n");

			// Arguments: configuration, LDAP settings, user name and password.
			String out = output(() -> AuthProviderLDAP.main(new String[] {cfg.getPath(), ldap.getPath(), "gail", "Aspen-17"}));

			assertTrue(out, out.contains("Full Name for gail is [Gail Directory]"));
			assertTrue(out, out.contains("Email Address for gail=[gail@example.org]"));
			// made from the template, with the directory's name and address and its group
			assertEquals("gail@example.org", query("select email_address from users where user_name='gail'"));
			assertEquals("Staff", query("select g.group_name from groupusers gu join groups g on g.group_id=gu.group_id"
					+ " join users u on u.user_id=gu.user_id where u.user_name='gail'"));
		}
		finally
		{
			// Shuts down both servers and clears the property even when an assertion fails, so
			// later tests see no leftover naming setting.
			directory.shutDown(true);
			dns.stop();
			System.clearProperty("java.naming.provider.url");
		}
	}

	@Test
	public void backupDbWritesTheArchive() throws Exception
	{
		File backups = new File(dir, "backups");
		backups.mkdirs();

		// BackupDB is in the default package, so it is loaded by name and its main is called by
		// reflection; the cast to Object passes the array as the single argument rather than
		// spreading it as varargs.
		Class.forName("BackupDB").getMethod("main", String[].class).invoke(null, (Object) new String[] {
			"--configuration=" + config.getPath(), "--path=" + backups.getPath(), "--compress"});

		// Exactly one archive is expected; the per-run folder means backups starts empty.
		File[] archives = backups.listFiles((d, n) -> n.matches("calendardb-Backup-.*\\.zip"));
		assertEquals(1, archives.length);
		try (ZipFile zip = new ZipFile(archives[0]))
		{
			// The archive holds the Derby database's files, which include service.properties.
			assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("service.properties")));
		}
	}

	@Test
	public void backupPurgerWithDebugBeforeItsConfigurationOnlyListsOldBackups() throws Exception
	{
		File backups = new File(dir, "purge");
		// A backup named for a day two years back, which matches FullMask below.
		File old = write("purge/calendardb-Backup-" + LocalDate.now().minusYears(2).withDayOfMonth(10) + ".zip", "old");
		File cfg = write("purger.properties", "FullMask=calendardb-Backup-.*\n");

		// --debug comes before the configuration path; the purger then only prints what it would
		// delete.
		String out = output(() -> BackupPurger.main(new String[] {"--debug", cfg.getPath(), backups.getPath()}));

		assertTrue(out, out.contains("Would delete file: " + old));
		assertTrue("--debug deletes nothing", old.exists());
	}

	@Test
	public void sqlTestAndWinUpdateAnswerWithTheirExitCodes() throws Exception
	{
		File ok = write("sqltest.properties", "DriverClass=org.apache.derby.jdbc.EmbeddedDriver\n"
				+ "ConnectionString=jdbc:derby:memory:sqltest;create=true\nStatement=values 1\n");
		// Each run uses its own JVM because the tool exits; an in-memory Derby database answering
		// values 1 gives exit code 0.
		String[] run = runAlone(SQLTest.class, ok.getPath());
		assertEquals(run[1], "0", run[0]);
		assertTrue(run[1], run[1].contains("Test passed."));
		// A configuration file that does not exist gives exit code 2.
		assertEquals("2", runAlone(SQLTest.class, new File(dir, "none.properties").getPath())[0]);

		// a database without cd_dbversion 5.0.0: the web app is switched to the bad-database page
		File webapp = new File(dir, "winupdate");
		// The in-memory database is created empty in the child JVM, so it holds no version row.
		write("winupdate/WEB-INF/configuration.properties", "JDBCDriver=org.apache.derby.jdbc.EmbeddedDriver\n"
				+ "JDBCConnectString=jdbc:derby:memory:olddb;create=true\nDBObjectClass=com.MilaTor.db.support.DerbyDB\n");
		write("winupdate/WEB-INF/web.xml", "<web-app/>");
		new File(webapp, "WEB-INF/misc/BadDB").mkdirs();
		// The bad-database descriptor and page are copied from the web source, because WinUpdate
		// looks for them under WEB-INF/misc/BadDB.
		for (String name : new String[] {"baddb.xml", "BadDBPage.jsp"})
			Files.copy(new File(TestWebApp.WEBAPP_SOURCE, "WEB-INF/misc/BadDB/" + name).toPath(),
					new File(webapp, "WEB-INF/misc/BadDB/" + name).toPath());
		run = runAlone(WinUpdate.class, "update", webapp.getPath());
		// Expected results: exit code 1, web.xml rewritten to name BadDBPage.jsp, and the page
		// copied to the web app root.
		assertEquals(run[1], "1", run[0]);
		assertTrue(new String(Files.readAllBytes(new File(webapp, "WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8)
				.contains("BadDBPage.jsp"));
		assertTrue(new File(webapp, "BadDBPage.jsp").isFile());
	}
}
