package cytalia;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the programs and calls as a user does, and gives back what they print.
 */
class Programs
{
	/** Runs the call in this JVM; returns what it printed to standard output. */
	static String printed(Runnable call) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flushed, and encoded as UTF-8 to match how the bytes are decoded below.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try
		{
			call.run();
		}
		finally
		{
			// Restored even when the call throws, so later tests print to the console again.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/** Starts a program in a JVM of its own, in the folder a user starts it from. */
	static Process start(File folder, String... javaArgs) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(javaArgs));
		// Error output is merged, so stack traces show up in what run returns.
		return new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
	}

	/** Runs to the end with the given standard input; returns what it printed. */
	static String run(File folder, String input, String... javaArgs) throws Exception
	{
		Process p = start(folder, javaArgs);
		p.getOutputStream().write(input.getBytes("UTF-8"));
		// Closing standard input gives the program end of input if it reads past what was sent.
		p.getOutputStream().close();
		// Reading to the end before waiting keeps a full output pipe from stalling the child.
		String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(output, 0, p.waitFor());
		return output;
	}
}
