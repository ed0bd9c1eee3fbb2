/*
 * Prints random characters from SecureRandom to standard output, making 25000 draws in the range 0
 * to 255 and keeping only codes 33 to 126 and newline.
 */
package cytalia;

import java.security.SecureRandom;

// *** PASSWORD GENERATOR ***

public class PasswordGenerator
{
  public static void main(String[] args)
  {
	  SecureRandom random = new SecureRandom();
	  for (int i=0; i<25000; i++)
	  {
		  char c = (char)random.nextInt(256);
		  if ((c > 32 && c < 127) || (c==10))
		  {
			  switch (c)
			  {
			  	case 13:
			  	case 4:
			  	case 15:
			  		break;
			  	default:
			  		System.out.print(c);
			  }
		  }
	  }
  }
}
