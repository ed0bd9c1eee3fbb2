/*
 * Checks game data text files read relative to ROOT_FOLDER, and edits trigger blocks held as
 * arrays of lines. validateAffects reports names targeted by "affects" lines that are not declared
 * traits. validateDescriptions cross-checks text keys named by trait lines against the keys of a
 * UTF-16 text file in both directions, and main prints both reports. Most static helpers walk a
 * line array once, tracking their block from lines containing "trigger" or a "WhenToTest" line
 * mentioning "postbattle", and add or strip a "; " prefix in place before returning the same
 * array.
 */
package cytalia;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

// *** TRAIT CHECKER ***

public class Traits
{
	/**
	 * All three data paths are joined to this prefix and opened relative to the process's working
	 * directory.
	 */
	private static final String ROOT_FOLDER = "../../../";
	private static final String EDCT = "eb/data/export_descr_character_traits.txt";
	private static final String EDA = "eb/data/export_descr_ancillaries.txt";
	private static final String VNV = "eb/data/text/export_VnVs.txt";

	/**
	 * Returns lowercase names from "affects" lines that never appear as a trait name, in HashSet
	 * iteration order; an empty array means every affected name is declared. Trait names come only
	 * from the traits file, while affected names come from both files.
	 */
	public String[] validateAffects() throws Exception
	{
		Vector mismatches = new Vector();
		Hashtable traits = new Hashtable();
		HashSet affects = new HashSet();
		Vector triggers = new Vector();
		String line = null;

		// Scan EDCT
		BufferedReader r = new BufferedReader(new FileReader(ROOT_FOLDER+EDCT));
		while ((line = r.readLine()) != null)
		{
			// Only lines whose very first character is ';' are skipped; an indented ';' line is
			// still parsed.
			if (line.indexOf(";")==0) 
			{ // Comment
			}
			else
			{
				// The line is not trimmed, so "trait" and "trigger" are recognised only at column
				// zero, while "affects" may appear anywhere in the line.
				line = line.toLowerCase();
				if (line.indexOf("trait") == 0)
				{
					// Drops the five letters of "trait" plus one separator, then keeps the first
					// word: "Trait GoodCommander" becomes "goodcommander".
					line = line.substring(6).trim();
					if (line.indexOf(" ") >= 0)
					{
						line = line.substring(0,line.indexOf(" ")).trim();
					}
					traits.put(line,line);
				} 
				else if (line.indexOf("trigger") == 0)
				{
					line = line.substring(line.indexOf("trigger")+7).trim();
					if (line.indexOf(" ")>=0)
					{
						line = line.substring(0,line.indexOf(" "));
					}
					triggers.add(line);
				}
				else
				{
					// This is checked only for lines that start with neither keyword, so a trait
					// or trigger header that mentions affects is not counted.
					if (line.indexOf("affects") >= 0)
					{
						// Takes the word after "affects": "  Affects GoodCommander 1 Chance 20"
						// yields "goodcommander"; the HashSet keeps each name once.
						line = line.substring(line.indexOf("affects")+7).trim();
						if (line.indexOf(" ")>=0)
						{
							line = line.substring(0,line.indexOf(" "));
						}
						affects.add(line);
					}
				}
			}
		}
		r.close();

		// Scan EDA
		r = new BufferedReader(new FileReader(ROOT_FOLDER+EDA));
		while ((line = r.readLine()) != null)
		{
			if (line.indexOf(";")==0) 
			{ // Comment
			}
			else
			{
				line = line.toLowerCase();
				// The ancillaries file contributes only affected names; its declarations are not
				// collected, so only traits can satisfy a match.
				if (line.indexOf("affects") >= 0)
				{
					line = line.substring(line.indexOf("affects")+7).trim();
					if (line.indexOf(" ")>=0)
					{
						line = line.substring(0,line.indexOf(" "));
					}
					affects.add(line);
				}

			}
		}
		r.close();

		String[] affectsArray = new String[affects.size()];
		affects.toArray(affectsArray);
		for (int i=0; i<affectsArray.length;i++)
		{
			// traits maps each name to itself, so a null lookup means the name was never declared.
			if (traits.get(affectsArray[i])==null)
			{
				mismatches.add(affectsArray[i]);
			}
		}

		String[] result = new String[mismatches.size()];
		mismatches.toArray(result);
		return result;
	} // validateAffects

	/**
	 * Returns messages of two kinds: "Missing description:" for each referenced key with no entry
	 * in the text file, then "Superfluous description?" for each text entry that no trait line
	 * references; all keys are compared in lowercase.
	 */
	public String[] validateDescriptions() throws Exception
	{
		Vector mismatches = new Vector();
		Hashtable references = new Hashtable();
		Hashtable descriptions = new Hashtable();
		String line = null;

		// Scan EDCT
		BufferedReader r = new BufferedReader(new FileReader(ROOT_FOLDER+EDCT));
		while ((line = r.readLine()) != null)
		{
			if (line.indexOf(";")==0) 
			{ // Comment
			}
			else
			{
				// Trimmed first, so keywords are matched even when indented, unlike in
				// validateAffects.
				line = line.toLowerCase().trim();
				if (line.indexOf("level") == 0)
				{
					// Each offset is the keyword length plus one separator: "level" 6,
					// "description" and the two message keywords 12, "effectsdescription" 19,
					// "epithet" 8.
					line = line.substring(6).trim();
					if (line.indexOf(" ") >= 0)
					{
						line = line.substring(0,line.indexOf(" ")).trim();
					}
					// The Hashtable serves as a set: the "1" value only marks presence, and
					// repeated keys collapse.
					references.put(line,"1");
				} 
				else if (line.indexOf("description") == 0)
				{
					line = line.substring(12).trim();
					if (line.indexOf(" ")>=0)
					{
						line = line.substring(0,line.indexOf(" "));
					}
					references.put(line,"1");
				}
				else if (line.indexOf("effectsdescription") == 0)
				{
					line = line.substring(19).trim();
					if (line.indexOf(" ")>=0)
					{
						line = line.substring(0,line.indexOf(" "));
					}
					references.put(line,"1");
				}
				else if (line.indexOf("gainmessage") == 0)
				{
					line = line.substring(12).trim();
					if (line.indexOf(" ")>=0)
					{
						line = line.substring(0,line.indexOf(" "));
					}
					references.put(line,"1");
				}
				else if (line.indexOf("losemessage") == 0)
				{
					line = line.substring(12).trim();
					if (line.indexOf(" ")>=0)
					{
						line = line.substring(0,line.indexOf(" "));
					}
					references.put(line,"1");
				}
				else if (line.indexOf("epithet") == 0)
				{
					line = line.substring(8).trim();
					if (line.indexOf(" ")>=0)
					{
						line = line.substring(0,line.indexOf(" "));
					}
					references.put(line,"1");
				}
			}
		}
		r.close();

		// Scan VnV
		r = new BufferedReader(new InputStreamReader(new FileInputStream(ROOT_FOLDER+VNV), "ISO-8859-1"));
		while ((line = r.readLine()) != null)
		{
			// Reinterprets the bytes of each line as UTF-16 so the text file is read in that
			// encoding; ISO-8859-1 gives each byte back as it was read.
			line = new String(line.getBytes("ISO-8859-1"),"UTF-16");
			// Lines beginning with U+00AC are treated as comments in this file.
			if (line.indexOf("\u00ac")==0) 
			{ // Comment
			}
			else
			{
				line = line.toLowerCase().trim();
				if (line.indexOf("{") == 0)
				{
					// Entries have the form "{Key}text", and the key between the braces becomes
					// the lookup name, so "{GoodCommander_desc} Brave" gives "goodcommander_desc".
					// Such a line must contain "}", since substring with an end of -1 throws.
					line = line.substring(1,line.indexOf("}")).trim();
					if (line.indexOf(" ") >= 0)
					{
						line = line.substring(0,line.indexOf(" "));
					}
					descriptions.put(line,"1");
				} 
			}
		}
		r.close();

		String[] referenceArray = new String[references.size()];
		references.keySet().toArray(referenceArray);
		// The first pass finds referenced keys that lack a text entry.
		for (int i=0; i<referenceArray.length;i++)
		{
			if (descriptions.get(referenceArray[i])==null)
			{
				mismatches.add("Missing description: "+referenceArray[i]);
			}
		}

		String[] descArray = new String[descriptions.size()];
		descriptions.keySet().toArray(descArray);
		// The second pass finds text entries that nothing references; both passes follow Hashtable
		// key order.
		for (int i=0; i<descArray.length;i++)
		{
			if (references.get(descArray[i])==null)
			{
				mismatches.add("Superfluous description? "+descArray[i]);
			}
		}

		String[] result = new String[mismatches.size()];
		mismatches.toArray(result);
		return result;
	} // validateDescriptions


	/**
	 * Runs both checks on the files under ROOT_FOLDER and prints each list under a header; a file
	 * that cannot be opened propagates as an exception.
	 */
	public static void main (String[] args) throws Exception
	{
		Traits t = new Traits();
		String[] affectMismatches = t.validateAffects();
		System.out.println("Mismatching Affects:");
		for (int i=0; i<affectMismatches.length; i++)
		{
			System.out.println(affectMismatches[i]);
		}
		System.out.println("--------------------");

		System.out.println("Description mismatches:");
		String[] descMismatches = t.validateDescriptions();
		for (int i=0; i<descMismatches.length; i++)
		{
			System.out.println(descMismatches[i]);
		}
		System.out.println("--------------------");
	}

	/**
	 * Rewrites every "chance" line after a WhenToTest line containing "postbattle" to a chance of
	 * 100, until another WhenToTest line changes the flag. For example, "  Affects Brave 1  Chance
	 * 25" becomes "  Affects Brave 1  Chance  100", and anything after the word chance is dropped.
	 */
	public static String[] maxOutChance (String[] lines)
	{
		boolean isBattleTrigger = false;
		int pos = 0;
		for (int i=0; i<lines.length; i++)
		{
			if (lines[i].toLowerCase().indexOf("whentotest")>=0)
			{
				isBattleTrigger = lines[i].toLowerCase().indexOf("postbattle")>=0;
			}

			// pos is assigned only when isBattleTrigger is true, because && short-circuits.
			if (isBattleTrigger && (pos=lines[i].toLowerCase().indexOf("chance"))>=0)
			{
				lines[i] = lines[i].substring(0,pos)+"Chance  100";
			}
		}
		return lines;
	}

	/**
	 * Comments out the first count battle triggers whose header is not yet commented. count is
	 * raised by one and decremented per such trigger, so with count 2 it goes 3, 2, 1, 0 and
	 * returns at the third trigger. A count of 0 returns at the first such trigger, while -1 never
	 * reaches zero, so every one is commented.
	 */
	public static String[] commentBattleTriggers (String[] lines, int count)
	{
		boolean isBattleTrigger = false;
		count++;
		for (int i=0; i<lines.length; i++)
		{
			if (lines[i].toLowerCase().indexOf("whentotest")>=0)
			{
				isBattleTrigger = lines[i].toLowerCase().indexOf("postbattle")>=0;
				if (isBattleTrigger)
				{
					// The header is taken from index i-1, so a WhenToTest line must not be the
					// first line.
					if (!lines[i-1].startsWith("; "))
					{
						count--;
						if (count==0)
							return lines;
						// The header is commented here because it contains "trigger" and is
						// therefore excluded by the body check below.
						lines[i-1] = "; "+lines[i-1];
					}
				}
			}

			// Body lines, including the WhenToTest line itself, are prefixed while the flag holds;
			// only the next WhenToTest line changes it.
			if (isBattleTrigger && lines[i].toLowerCase().indexOf("trigger")<0 && (!lines[i].startsWith("; ")) && (!isGenuineComment(lines[i])))
			{
				lines[i] = "; "+lines[i];
			}
		}

		return lines;
	}

	/**
	 * Uses the same count-plus-one scheme as the counting comment pass, but counts WhenToTest
	 * lines that begin with "; " and mention "postbattle", stripping the header above and the body
	 * lines.
	 */
	public static String[] uncommentBattleTriggers (String[] lines, int count)
	{
		boolean isBattleTrigger = false;
		count++;
		for (int i=0; i<lines.length; i++)
		{
			if (lines[i].toLowerCase().indexOf("whentotest")>=0)
			{
				isBattleTrigger = lines[i].toLowerCase().indexOf("postbattle")>=0;
				if (isBattleTrigger)
				{
					if (lines[i].startsWith("; "))
					{
						count--;
						if (count==0)
							return lines;
						if (lines[i-1].startsWith("; "))
							lines[i-1] = lines[i-1].substring(2);
					}
				}
			}

			if (isBattleTrigger && lines[i].startsWith("; ") && lines[i].toLowerCase().indexOf("trigger")<0 && (!isGenuineComment(lines[i])))
				lines[i] = lines[i].substring(2);

			// Runs after the "; " strip on the same line, so a line still starting with ";" loses
			// one more character: "; ; x" becomes " x", and ";x" becomes "x".
			if (isBattleTrigger && lines[i].startsWith(";") && lines[i].toLowerCase().indexOf("trigger")<0 && (!isGenuineComment(lines[i])))
				lines[i] = lines[i].substring(1);
		}

		return lines;
	}

	/**
	 * Selects blocks by header rather than by WhenToTest. A line containing "trigger " and the
	 * pattern, compared in lowercase, starts a block, and any later line containing "trigger" ends
	 * it, so "postbattle" is not checked here.
	 */
	public static String[] uncommentBattleTriggers (String[] lines, String triggerNamePattern)
	{
		boolean doUncomment = false;
		for (int i=0; i<lines.length; i++)
		{
			if (lines[i].toLowerCase().indexOf("trigger")>=0)
			{
				doUncomment = false;
			}

			if (lines[i].toLowerCase().indexOf("trigger ")>=0 && lines[i].toLowerCase().indexOf(triggerNamePattern.toLowerCase())>=0)
			{
				doUncomment = true;
			}

			// The header itself is stripped too, because the flag is set earlier on the same line.
			if (doUncomment && lines[i].startsWith("; ") && (!isGenuineComment(lines[i])))
				lines[i] = lines[i].substring(2);

			// Applies a second strip as in the counting version: "; ; x" becomes "; x" and then "
			// x".
			if (doUncomment && lines[i].startsWith("; ") && lines[i].toLowerCase().indexOf("trigger")<0 && (!isGenuineComment(lines[i])))
				lines[i] = lines[i].substring(1);
		}

		return lines;
	}

	/**
	 * Comments every line of each block whose header contains "trigger " and the pattern, header
	 * included, up to the next line containing "trigger". Lines already starting with "; " or that
	 * look like genuine comments are kept.
	 */
	public static String[] commentBattleTriggers (String[] lines, String triggerNamePattern)
	{
		boolean doComment = false;
		for (int i=0; i<lines.length; i++)
		{
			if (lines[i].toLowerCase().indexOf("trigger")>=0)
			{
				doComment = false;
			}

			if (lines[i].toLowerCase().indexOf("trigger ")>=0 && lines[i].toLowerCase().indexOf(triggerNamePattern.toLowerCase())>=0)
			{
				doComment = true;
			}

			if (doComment && (!lines[i].startsWith("; ")) && (!isGenuineComment(lines[i])))
				lines[i] = "; "+lines[i];
		}

		return lines;
	}


	public static String[] uncommentBattleTriggersWithPattern(String[] lines, String pattern)
	{
		pattern = pattern.toLowerCase();
		boolean isBattleTrigger = false, hasPattern = false;
		for (int i=0; i<lines.length; i++)
		{
			if (lines[i].toLowerCase().indexOf("trigger")>=0)
			{
				hasPattern = false;
				isBattleTrigger = false;
			}

			if (lines[i].toLowerCase().indexOf("whentotest")>=0)
			{
				isBattleTrigger = lines[i].toLowerCase().indexOf("postbattle")>=0;
			}

			if (lines[i].toLowerCase().indexOf(pattern)>=0)
			{
				hasPattern = true;
				if (isBattleTrigger)
				{
					// Walks back to the trigger header, or the first line, uncommenting each
					// line above.
					for (int j=i; j>0 && (lines[j].toLowerCase().indexOf("trigger")<0); j--)
					{
						// With the header at h and the pattern at h+3, the loop uncomments h+2,
						// h+1 and h, then stops because line h contains "trigger".
						if (lines[j-1].startsWith("; ") && !isGenuineComment(lines[j-1]))
						{
							lines[j-1] = lines[j-1].substring(2);
						}
					}
				}
			}

			if (isBattleTrigger && hasPattern && lines[i].startsWith("; ") && (!isGenuineComment(lines[i])))
				lines[i] = lines[i].substring(2);

		}

		return lines;
	}

	public static String[] commentBattleTriggersWithPattern(String[] lines, String pattern)
	{
		pattern = pattern.toLowerCase();
		boolean isBattleTrigger = false, hasPattern = false;
		for (int i=0; i<lines.length; i++)
		{
			// Lines starting with ";" are skipped before any state change, so commented headers,
			// WhenToTest lines and pattern matches play no part in this pass.
			if (lines[i].startsWith(";"))
				continue;

			if (lines[i].toLowerCase().indexOf("trigger")>=0)
			{
				hasPattern = false;
				isBattleTrigger = false;
			}

			if (lines[i].toLowerCase().indexOf("whentotest")>=0)
			{
				isBattleTrigger = lines[i].toLowerCase().indexOf("postbattle")>=0;
			}

			if (lines[i].toLowerCase().indexOf(pattern)>=0)
			{
				hasPattern = true;
				if (isBattleTrigger)
				{
					// Walks back to the header as in the uncommenting method, prefixing each line
					// above that is neither already commented nor a genuine comment.
					for (int j=i; j>0 && (lines[j].toLowerCase().indexOf("trigger")<0); j--)
					{
						if ((!lines[j-1].startsWith("; ")) && !isGenuineComment(lines[j-1]))
						{
							lines[j-1] = "; "+lines[j-1];
						}
					}
				}
			}

			// The pattern line and the rest of the block are commented until the next uncommented
			// "trigger" line clears both flags.
			if (isBattleTrigger && hasPattern && (!lines[i].startsWith("; ")) && (!isGenuineComment(lines[i])))
				lines[i] = "; "+lines[i];

		}

		return lines;
	}

	/**
	 * Prints each distinct WhenToTest line once, in first-seen order; lines are compared exactly,
	 * so differing spacing or case counts as distinct.
	 */
	public static void printDistinctWhenToTests(String[] lines)
	{
		Vector distinct = new Vector();
		for (int i=0; i<lines.length; i++)
		{
			if (lines[i].toLowerCase().indexOf("whentotest")>=0 && (!distinct.contains(lines[i])))
				distinct.add( lines[i] );
		}

		for (int i=0; i<distinct.size(); i++)
			System.out.println( distinct.get(i) );
	}


	/**
	 * True when the line contains a colon, five dashes, five equals signs, a percent sign,
	 * "section", "o <", or one of four fixed phrases, ignoring case. The helpers use it to leave
	 * such lines unchanged when toggling block bodies.
	 */
	public static boolean isGenuineComment (String line)
	{
		return (line.toLowerCase().indexOf(":")>=0) ||
			(line.toLowerCase().indexOf("-----")>=0) ||
			(line.toLowerCase().indexOf("=====")>=0) ||
			(line.toLowerCase().indexOf("%")>=0) ||
			(line.toLowerCase().indexOf("section")>=0) ||
			(line.toLowerCase().indexOf("gaining initial star easiest")>=0) ||
			(line.toLowerCase().indexOf("o <")>=0) ||
			(line.toLowerCase().indexOf("celts win big battle, twice the points")>=0) ||
			(line.toLowerCase().indexOf("strategicskill shown by bringing bigger battalion")>=0) ||
			(line.toLowerCase().indexOf("determine whether general learned")>=0)
			;
	}

}
