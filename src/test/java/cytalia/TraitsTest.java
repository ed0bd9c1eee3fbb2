/*
 * Builds a small mod tree in a temporary folder, runs cytalia.Traits as a separate program from a
 * folder three levels below it, and checks the report. Output before "Description mismatches:"
 * names, in lower case, Affects targets that no Trait declares. The rest names description keys
 * that are used but undefined, or defined but unused.
 */
package cytalia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraitsTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private void write(String path, byte[] bytes) throws Exception
	{
		File file = new File(temp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	@Test
	public void reportsUndeclaredAffectsAndDescriptionMismatches() throws Exception
	{
		// Lines end in CRLF; the Affects inside a comment must be skipped, and BadCommander is
		// affected but never declared.
		write("eb/data/export_descr_character_traits.txt", (
			"; Affects Commented\r\n"
			+ "Trait GoodCommander\r\n"
			+ "    Level GoodCommander1\r\n"
			+ "        Description GoodCommander1_desc\r\n"
			+ "        GainMessage GoodCommander1_gain_desc\r\n"
			+ "Trigger battle1\r\n"
			+ "    WhenToTest PostBattle\r\n"
			+ "    Affects GoodCommander  1  Chance  50\r\n"
			+ "    Affects BadCommander  1  Chance  50\r\n").getBytes(StandardCharsets.UTF_8));
		// Affects lines in the ancillaries file are checked against the same declarations.
		write("eb/data/export_descr_ancillaries.txt", "    Affects Ghost  1\r\n".getBytes(StandardCharsets.UTF_8));
		// The description file is UTF-16LE with a byte order mark, and the GainMessage key is left
		// undefined.
		write("eb/data/text/export_VnVs.txt", ("\ufeff{GoodCommander1}Good Commander\r\n"
			+ "{GoodCommander1_desc}Leads well\r\n"
			+ "{Unused_desc}Nobody\r\n").getBytes(StandardCharsets.UTF_16LE));
		// Starting three folders deep means the program must find the eb tree above its working
		// folder.
		File start = new File(temp.getRoot(), "a/b/c");
		start.mkdirs();

		// Normalizing CRLF lets the checks below work whatever line ends the program prints.
		String output = Programs.run(start, "", "cytalia.Traits").replace("\r\n", "\n");
		String affects = output.substring(0, output.indexOf("Description mismatches:"));
		assertTrue(output, affects.contains("\nbadcommander\n") && affects.contains("\nghost\n"));
		assertFalse(output, affects.contains("goodcommander") || affects.contains("commented"));
		String descriptions = output.substring(output.indexOf("Description mismatches:"));
		assertTrue(output, descriptions.contains("\nMissing description: goodcommander1_gain_desc\n"));
		assertTrue(output, descriptions.contains("\nSuperfluous description? unused_desc\n"));
		// GoodCommander1 is both used and defined, so it must appear in neither mismatch list.
		assertFalse(output, descriptions.contains("goodcommander1\n"));
	}
}
