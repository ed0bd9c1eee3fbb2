/*
 * Exercises cytalia.ValidateInstall as a separate program in temporary install folders. With
 * "createlist" it writes ebCheckList.txt of paths with MD5 checksums; a plain run answered N
 * compares the folder with that list and writes ebValidationResults.txt. Verdicts run from clean,
 * through functioning when files were only added, to corrupt when files are missing or changed.
 * Answering Y instead downloads a chosen checklist from an FTP server, here a fake one on a free
 * local port.
 */
package cytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class ValidateInstallTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Root of the current install; the write and read helpers resolve every path under it.
	 */
	private File install;

	private void write(String path, String text) throws Exception
	{
		File file = new File(install, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(install, path).toPath()), StandardCharsets.UTF_8);
	}

	/** An install of a few files, capitals in names, and its checklist. */
	private void createInstallAndList() throws Exception
	{
		install = temp.newFolder("RTW");
		// The tool's own files are listed in lower case but created as ebCheckList.txt and
		// ebValidationResults.txt, and the clean verdicts below need them skipped.
		write("ebIgnoreList.txt", "./ebchecklist.txt\n./ebignorelist.txt\n./ebvalidationresults.txt\n");
		write("EB/Data/Traits.TXT", "abc");
		write("EB/readme.txt", "readme");
		write("gone.txt", "gone");
		// The checklist is made before any later change, so tests can alter files afterwards.
		Programs.run(install, "", "cytalia.ValidateInstall", "createlist");
	}

	@Test
	public void createsListAndFindsCleanInstall() throws Exception
	{
		createInstallAndList();
		// An entry is the path, two U+00A4 signs and the MD5 in hex; the path keeps its capitals
		// here, and 900150983cd24fb0d6963f7d28e17f72 is the MD5 of "abc".
		assertTrue(read("ebCheckList.txt").contains("./EB/Data/Traits.TXT\u00a4\u00a4900150983cd24fb0d6963f7d28e17f72\n"));

		// N answers the opening question so the run validates against the local checklist.
		String output = Programs.run(install, "N\n", "cytalia.ValidateInstall");
		assertTrue(output, output.contains("You seem to have a clean install."));
		assertTrue(read("ebValidationResults.txt").startsWith("You seem to have a clean install."));

		// A checklist made on another machine may list the files in another order.
		List<String> lines = Arrays.asList(read("ebCheckList.txt").split("\n"));
		// Arrays.asList is backed by the array, so reversing it in place is allowed.
		Collections.reverse(lines);
		write("ebCheckList.txt", String.join("\n", lines) + "\n");
		Programs.run(install, "N\n", "cytalia.ValidateInstall");
		assertTrue(read("ebValidationResults.txt"), read("ebValidationResults.txt").startsWith("You seem to have a clean install."));
	}

	@Test
	public void reportsAddedThenMissingAndChangedFiles() throws Exception
	{
		createInstallAndList();
		// An added file alone gives the functioning verdict, reported with a lower-cased path and
		// CRLF line end.
		write("EB/Data/New.txt", "new");
		Programs.run(install, "N\n", "cytalia.ValidateInstall");
		String results = read("ebValidationResults.txt");
		assertTrue(results, results.startsWith("You seem to have a functioning install."));
		assertTrue(results, results.contains("Added file: ./eb/data/new.txt\r\n"));

		// Changing and deleting files on top of the addition makes the install corrupt, and all
		// three kinds are listed.
		write("EB/Data/Traits.TXT", "changed");
		new File(install, "gone.txt").delete();
		Programs.run(install, "N\n", "cytalia.ValidateInstall");
		results = read("ebValidationResults.txt");
		assertTrue(results, results.startsWith("You seem to have a corrupt install."));
		assertTrue(results, results.contains("Missing file: ./gone.txt\r\n"));
		assertTrue(results, results.contains("Changed file: ./eb/data/traits.txt (expected checksum 900150983cd24fb0d6963f7d28e17f72, got "));
		assertTrue(results, results.contains("Added file: ./eb/data/new.txt\r\n"));
	}

	@Test
	public void endsWithoutChecklist() throws Exception
	{
		install = temp.newFolder();
		// N, then an empty line for the enter prompt; without a checklist the program must exit
		// with code 0, show no exception and write no results.
		String output = Programs.run(install, "N\n\n", "cytalia.ValidateInstall");
		assertTrue(output, output.contains("Press enter to quit."));
		assertFalse(output, output.contains("Exception"));
		assertFalse(new File(install, "ebValidationResults.txt").exists());
	}

	@Test
	public void savesTheChosenListFromTheServer() throws Exception
	{
		FakeFtpServer server = new FakeFtpServer();
		// Port 0 lets the server pick a free port, read back below for the -D option.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("anonymous", "EB validation", "/"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		FileEntry lists = new FileEntry("/validationlists.txt");
		// Each index line holds a file name and a label split by U+00A4; the menu shows them as a,
		// b and so on.
		lists.setContents("std.txt\u00a4Standard\nbi.txt\u00a4With BI".getBytes(StandardCharsets.UTF_8));
		files.add(lists);
		FileEntry chosen = new FileEntry("/bi.txt");
		// The chosen list must be saved unchanged as ebCheckList.txt.
		chosen.setContents("./bi.txt\u00a4\u00a4900150983cd24fb0d6963f7d28e17f72".getBytes(StandardCharsets.UTF_8));
		files.add(chosen);
		server.setFileSystem(files);
		server.start();
		try
		{
			install = temp.newFolder();
			Process p = Programs.start(install, "-Debftp.host=127.0.0.1", "-Debftp.port=" + server.getServerControlPort(), "cytalia.ValidateInstall");
			OutputStream in = p.getOutputStream();
			in.write("Y\n".getBytes());
			in.flush();
			StringBuilder output = new StringBuilder();
			InputStream out = p.getInputStream();
			// Reads byte by byte until the menu prompt ends; an early end of stream fails the test
			// instead of looping forever.
			while (output.indexOf("use lower case!)") < 0)
			{
				int c = out.read();
				assertTrue(output.toString(), c >= 0);
				output.append((char)c);
			}
			// The program drops what was typed before it asks; answer once it has.
			Thread.sleep(500);
			in.write("b\n".getBytes());
			in.close();
			output.append(new String(out.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(output.toString(), 0, p.waitFor());
			assertTrue(output.toString(), output.indexOf("a: Standard") >= 0 && output.indexOf("b: With BI") >= 0);
			assertEquals("./bi.txt\u00a4\u00a4900150983cd24fb0d6963f7d28e17f72", read("ebCheckList.txt"));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
