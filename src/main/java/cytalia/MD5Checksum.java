package cytalia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Computes the MD5 checksum of a file, as the install checklists hold it.
 */
public class MD5Checksum
{
	/**
	 * Returns the MD5 of the file's bytes as 32 lower-case hex digits.
	 */
	public static String getMD5Checksum(String filename) throws Exception
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(filename);
		byte[] buffer = new byte[8192];
		int read = 0;
		while ((read = in.read(buffer)) > 0)
		{
			md5.update(buffer, 0, read);
		}
		in.close();

		StringBuffer result = new StringBuffer();
		byte[] digest = md5.digest();
		for (int i=0; i<digest.length; i++)
		{
			// Adding 0x100 gives three hex digits, so substring(1) keeps two with any leading
			// zero: byte 0x0a gives "10a", then "0a".
			result.append(Integer.toHexString((digest[i] & 0xff) + 0x100).substring(1));
		}
		return result.toString();
	}
}
