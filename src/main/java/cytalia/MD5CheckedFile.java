/*
 * Holds a file name paired with a checksum string; both fields start out null.
 */
package cytalia;

public class MD5CheckedFile
{
	public String filename = null;
	public String checksum = null;
}
