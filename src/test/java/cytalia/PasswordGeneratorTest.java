/*
 * Runs the password generator without arguments and checks that its printed output exceeds 1000
 * characters, each a visible ASCII code 33 to 126 or a newline.
 */
package cytalia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordGeneratorTest
{
	@Test
	public void printsOnlyPrintableCharactersAndNewlines() throws Exception
	{
		String text = Programs.printed(() -> PasswordGenerator.main(new String[0]));
		assertTrue(text.length() > 1000);
		for (int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			assertTrue("code " + (int)c, (c >= 33 && c <= 126) || c == '\n');
		}
	}
}
