/*
 * Checks an installed directory tree against a checklist of file paths and MD5 checksums, and can
 * also write such a checklist or fetch one over FTP. The constructor loads the ignore prefixes
 * first, because the checklist reader, the tree walk and the list writer all filter through them.
 * validate walks directories depth-first and moves one shared index through the expected list. The
 * walk runs in a single pass when the checklist follows the walk's own order, as createList writes
 * it; entries out of order are found by searching ahead. The verdict and the lists of missing,
 * changed and added files go to a results file in the working directory.
 */
package cytalia;

import com.enterprisedt.net.ftp.FTPClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ValidateInstall {
	private static final String LISTFILE = "ebCheckList.txt";
	private static final String IGNOREFILE = "ebIgnoreList.txt";
	private static final String RESULTFILE = "ebValidationResults.txt";
	
	private static final String EBFTP = "validation-server.example";
	private static final String EBFTP_USER = "anonymous";
	private static final String EBFTP_PWD = "EB validation";
	private static final String VALIDATION_LISTS = "validationlists.txt";
	
	/**
	 * Stays null until validateInstall loads it; validate and searchExpectedList read it, so they
	 * must not run before then.
	 */
	private MD5CheckedFile[] expectedFileList;
	private String[] ignoreList;
	
	/**
	 * Only ever set to false here; when true, updateChecklist answers its prompts itself and picks
	 * the first list offered.
	 */
	private boolean isTest;
	
	private void initFields() {
		this.expectedFileList = null;
		this.ignoreList = null;
		this.isTest = false;
	}
	
	public ValidateInstall() throws Exception {
		this.initFields();
		// Must come before any other call, since shouldIgnore dereferences ignoreList.
		this.getIgnoreList();
	}
	
	public void validateInstall() throws Exception {
		System.out.println("Starting validation. This will take a while...");
		
		try {
			this.expectedFileList = this.getExpectedList();	
		} catch (IOException e) {
			System.err.println("Cannot validate your install because there is no list file to match against (" + LISTFILE + ").");
			System.err.println("Please make sure you are running the validation from the RTW folder where you installed EB.");
			System.err.println("Also you may have to download a checklist file and put it in your RTW folder.");
			System.err.println("This program should be able to do that for you, if not you'll have to get it from ftp://" + EBFTP + ".");
			System.err.println("Press enter to quit.");
			// Drops bytes already typed, waits for one more, then drops the rest, so a single
			// Enter closes the program.
			System.in.skip(System.in.available());
			System.in.read();
			System.in.skip(System.in.available());
			return;
		}
		
		int expectedIndex = 0;
		ArrayList missing = new ArrayList();
		ArrayList added = new ArrayList();
		ArrayList mismatches = new ArrayList();
		// Starts at the working directory with index 0 and gets back the index of the first
		// expected entry never reached.
		expectedIndex = this.validate(".", expectedIndex, missing, added, mismatches);
		
		// Entries past the final index were never matched by any file on disk.
		for(int i=expectedIndex; i<expectedFileList.length; i++)
			missing.add(this.expectedFileList[i].filename);
		
		BufferedWriter results = new BufferedWriter(new FileWriter(RESULTFILE));
		// A changed or missing file marks the install corrupt even if the rest is fine; added
		// files alone only downgrade "clean" to "functioning".
		if(missing.size() == 0 && mismatches.size() == 0) {
			if(added.size() == 0) {
				results.write("You seem to have a clean install.\r\nNo change from the expected files is detected.\r\n");
				System.out.println("You seem to have a clean install.");
			} else {
				results.write("You seem to have a functioning install.\r\nNo changes to the original files seem to have been made, however some are added.\r\n");
				System.out.println("You seem to have a functioning install.");
			}
		} else {
			results.write("You seem to have a corrupt install. There are changes to files, or some are missing.\r\nHowever, these may be conscious changes you have made, to remod EB. See below for details.\r\n");
			System.out.println("You seem to have a corrupt install (or the wrong checklist). See the results file for details.");
		}
		
		results.write("==========\r\n");
		for(int i=0; i<missing.size(); i++)
			results.write("Missing file: " + missing.get(i) + "\r\n");
		for(int i=0; i<mismatches.size(); i++)
			results.write("Changed file: " + mismatches.get(i) + "\r\n");
		for(int i=0; i<added.size(); i++)
			results.write("Added file: " + added.get(i) + "\r\n");
		
		results.close();
	}
	
	/**
	 * Example with expected [a, b, c] and disk order a, c, b: a matches index 0, so the index is
	 * 1; c does not match b, so a forward search finds c at 2, b is marked missing, and c is
	 * checksummed, leaving the index at 3; b is then past the end, the search fails, b is taken
	 * back off the missing list, and its checksum is checked against entry 1.
	 */
	private int validate(String path, int expectedIndex, ArrayList missing, ArrayList added, ArrayList mismatches) throws Exception {
		File dir = new File(path);
		File[] files = dir.listFiles();
		
		for(int i=0; i<files.length; i++) {
			// Lowercased so it compares with checklist paths, which are lowercased on load.
			String filename = files[i].getPath().toLowerCase();
			
			// Checked before the directory test, so an ignored prefix skips a whole subtree.
			if(shouldIgnore(filename)) continue;
			
			if(files[i].isDirectory()) {
				expectedIndex = this.validate(files[i].getPath(), expectedIndex, missing, added, mismatches);
			} else {
				if(expectedIndex >= this.expectedFileList.length || !filename.equals(this.expectedFileList[expectedIndex].filename)) {
					// The search starts at the current index, so a file matched earlier can only
					// be recovered through the missing list.
					int realIndex = this.searchExpectedList(filename, expectedIndex);
					if(realIndex >= 0) {
						for(int j=expectedIndex; j<realIndex; j++) {
							missing.add(this.expectedFileList[j].filename);
						}
						expectedIndex = realIndex;
					} else if(missing.remove(filename)) {
						// Listed earlier and passed over as missing: found out of order after all.
						realIndex = this.searchExpectedList(filename, 0);
						String actualMd5 = MD5Checksum.getMD5Checksum(files[i].getPath());
						if(!this.expectedFileList[realIndex].checksum.equals(actualMd5))
							mismatches.add(filename + " (expected checksum " + this.expectedFileList[realIndex].checksum + ", got " + actualMd5 + ")");
					} else {
						added.add(filename);
					}
				}
				
				// Also runs after a resync; for an added or recovered file the entry at the index
				// names another file, so this is skipped.
				if(expectedIndex < this.expectedFileList.length && this.expectedFileList[expectedIndex].filename.equals(filename)) {
					String actualMd5 = MD5Checksum.getMD5Checksum(files[i].getPath());
					if(!this.expectedFileList[expectedIndex].checksum.equals(actualMd5)) {
						mismatches.add(filename + " (expected checksum " + this.expectedFileList[expectedIndex].checksum + ", got " + actualMd5 + ")");
					}
					expectedIndex++;
				}
			}
		}
		
		return expectedIndex;
	}
	
	/**
	 * Linear scan from the given index; returns -1 when no later entry has this name.
	 */
	private int searchExpectedList(String filename, int expectedIndex) {
		for(int i=expectedIndex; i<this.expectedFileList.length; i++) {
			if(filename.equals(this.expectedFileList[i].filename))
				return i;
		}
		
		return -1;
	}
	
	private boolean shouldIgnore(String path) {
		for(int j=0; j<this.ignoreList.length; j++) {
			// Pure prefix match: an entry "./data" also ignores "./database".
			if(path.indexOf(this.ignoreList[j]) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each line is a path, two ¤ characters, then the checksum; only the path is lowercased, and a
	 * line without the separator makes substring throw.
	 */
	private MD5CheckedFile[] getExpectedList() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(LISTFILE));
		String line = null;
		ArrayList list = new ArrayList();
		while((line = reader.readLine()) != null) {
			MD5CheckedFile file = new MD5CheckedFile();
			file.filename = line.substring(0, line.indexOf("\u00a4\u00a4")).toLowerCase();
			// Ignored entries are dropped here so they are never reported as missing.
			if(!this.shouldIgnore(file.filename)) {
				file.checksum = line.substring(line.indexOf("\u00a4\u00a4") + 2);
				list.add(file);
			}
		}
		reader.close();
		MD5CheckedFile[] result = new MD5CheckedFile[list.size()];
		list.toArray(result);
		
		return result;
	}
	
	private void getIgnoreList() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(IGNOREFILE));
			String line = null;
			ArrayList ignores = new ArrayList();
			while((line = reader.readLine()) != null)
				ignores.add(line.toLowerCase());
			reader.close();
			
			this.ignoreList = new String[ignores.size()];
			ignores.toArray(this.ignoreList);	
		} catch (IOException e) {
			// A missing or unreadable ignore file means nothing is ignored.
			this.ignoreList = new String[0];
		}
	}
	
	private static void noop() {
		// do nothing
	}
	
	public static void main(String[] args) throws Exception {
		// "createlist" writes a checklist of the current tree instead of validating it.
		if(args.length > 0 && "createlist".equals(args[0])) {
			new ValidateInstall().createList();
		} else {
			ValidateInstall v = new ValidateInstall();
			v.updateChecklist();
			v.validateInstall();
		}
	}
	
	private void updateChecklist() throws Exception {
		System.out.println("The validation requires a checklist to confirm that your installation is");
		System.out.println("correct. Upon installation, you get one for a standard RTW/EB installation");
		System.out.println("without BI/Alex. I can try to download another or update the checklist from");
		System.out.println("the EB server, do you want this? (Y/N)");
		
		String confirmation = null;
		if(this.isTest) {
			confirmation = "Y";
		} else {
			// Reads a single byte; any answer but y or Y skips the download.
			confirmation = "" + (char)System.in.read();
		}
		if(!"Y".equalsIgnoreCase(confirmation)) return;
		
		FTPClient ftp = new FTPClient();
		// Host and port can be overridden with the ebftp.host and ebftp.port system properties.
		ftp.setRemoteHost(System.getProperty("ebftp.host", EBFTP));
		ftp.setRemotePort(Integer.getInteger("ebftp.port", 21));
		ftp.connect();
		ftp.login(EBFTP_USER, EBFTP_PWD);
		byte[] bytes = ftp.get(VALIDATION_LISTS);
		// Each line of the index file is a remote file name, a ¤, then a description shown in the
		// menu.
		String[] validationLists = this.tokenize(new String(bytes).trim(), "\n");
		for(int i=0; i<validationLists.length; i++) {
			// Menu letters start at 'a' (97), so the third list is shown as c.
			System.out.println("" + (char)(i+97) + ": " + validationLists[i].substring(validationLists[i].indexOf("\u00a4") + 1));
		}
		
		int index = -1;
		while(index < 0) {
			System.out.println("Which one do you want to download? (a-" + (char)(validationLists.length - 1 + 97) + ", use lower case!)");
			
			int available = 0;
			// Clears bytes still pending, such as the line ending after the Y answer, before
			// reading the choice.
			while((available = System.in.available()) > 0) {
				System.out.println(available);
				System.in.read();
			}
			
			if(!this.isTest) {
				index = System.in.read() - 97;
				// read returns -1 at end of input, giving -98; other bytes below 'a' give a
				// negative index and the prompt repeats.
				if(index < -97) { ftp.quit(); return; } // end of input: no list chosen
				if(index >= validationLists.length)
					index = -1;
			} else {
				index = 0;
			}
		}
		// The part before the ¤ is the remote file to fetch.
		bytes = ftp.get(validationLists[index].substring(0, validationLists[index].indexOf("\u00a4")));
		ftp.quit();
		
		// Replaces any existing checklist with the downloaded bytes.
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(LISTFILE)));
		writer.write(new String(bytes));
		writer.close();
	}
	
	private void createList() throws Exception {
		BufferedWriter writer = new BufferedWriter(new FileWriter(LISTFILE));
		this.createList(".", writer);
		writer.close();
	}
	
	private void createList(String path, BufferedWriter writer) throws Exception {
		File dir = new File(path);
		File[] files = dir.listFiles();
		
		for(int i=0; i<files.length; i++) {
			if(shouldIgnore(files[i].getPath())) continue;
			
			if(files[i].isDirectory()) {
				this.createList(files[i].getPath(), writer);
			} else {
				// Writes the same path-¤¤-checksum format that getExpectedList parses, in walk
				// order.
				writer.write(files[i].getPath() + "\u00a4\u00a4" + MD5Checksum.getMD5Checksum(files[i].getPath()) + "\n");
			}
		}
	}
	
	/**
	 * Example: "a\nb" with "\n" gives ["a", "b"]; text with no separator gives one token holding
	 * the whole text, and an empty string gives one empty token.
	 */
	private String[] tokenize(String text, String separator) {
		ArrayList tokens = new ArrayList();
		int separatorPos = text.indexOf(separator);
		
		while(separatorPos >= 0) {
			tokens.add(text.substring(0, separatorPos));
			text = text.substring(separatorPos + separator.length());
			
			separatorPos = text.indexOf(separator);
		}
		
		tokens.add(text);
		
		String[] result = new String[tokens.size()];
		tokens.toArray(result);
		return result;
	}

}
