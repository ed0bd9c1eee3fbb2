/*
 * Checks the line-array edits on trait triggers against a fixed sample of three triggers. The
 * edits are raising Chance to 100, commenting and uncommenting PostBattle triggers chosen by
 * count, name or pattern, and printing distinct WhenToTest lines. Each edit gets a fresh copy, and
 * every round trip must give back the original lines exactly.
 */
package cytalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TraitEditingTest
{
	/**
	 * Two PostBattle triggers (indices 1 to 8 and 14 to 17) surround one CharacterTurnEnd trigger
	 * (9 to 12); the assertions below index these lines.
	 */
	private static final String[] TRIGGERS = {
		";------- section triggers",
		"Trigger battle1",
		"    WhenToTest PostBattle",
		"",
		"    Condition IsGeneral",
		"          and GeneralFoughtInCombat",
		"",
		"    Affects GoodCommander  1  Chance  50",
		"",
		"Trigger turn1",
		"    WhenToTest CharacterTurnEnd",
		"",
		"    Affects BadCommander  1  Chance  30",
		"",
		"Trigger battle2",
		"    WhenToTest PostBattle",
		"",
		"    Affects GoodCommander  2  Chance  20",
	};

	private static String[] triggers()
	{
		// The copy keeps the edits from touching TRIGGERS, which stays the original to compare
		// against.
		return TRIGGERS.clone();
	}

	@Test
	public void maxesOutChanceInPostbattleTriggersOnly()
	{
		// Only Affects lines inside PostBattle triggers get Chance 100, so the turn-end line at
		// index 12 must not change.
		String[] lines = Traits.maxOutChance(triggers());
		assertEquals("    Affects GoodCommander  1  Chance  100", lines[7]);
		assertEquals(TRIGGERS[12], lines[12]);
		assertEquals("    Affects GoodCommander  2  Chance  100", lines[17]);
	}

	@Test
	public void commentsAndUncommentsByCount()
	{
		// Count 0 changes nothing, while count 1 comments out only the first PostBattle trigger,
		// blank lines included as "; ", and leaves battle2 alone.
		assertArrayEquals(TRIGGERS, Traits.commentBattleTriggers(triggers(), 0));
		String[] lines = Traits.commentBattleTriggers(triggers(), 1);
		assertEquals("; Trigger battle1", lines[1]);
		assertEquals("; ", lines[3]);
		assertEquals("; " + TRIGGERS[7], lines[7]);
		assertEquals(TRIGGERS[9], lines[9]);
		assertEquals(TRIGGERS[17], lines[17]);
		assertArrayEquals(TRIGGERS, Traits.uncommentBattleTriggers(lines, 1));
	}

	@Test
	public void commentsAndUncommentsByTriggerName()
	{
		// The name "Battle2" must match trigger battle2 despite the differing case, while battle1
		// at index 7 stays as it was.
		String[] lines = Traits.commentBattleTriggers(triggers(), "Battle2");
		assertEquals(TRIGGERS[7], lines[7]);
		assertEquals("; Trigger battle2", lines[14]);
		assertEquals("; " + TRIGGERS[17], lines[17]);
		assertArrayEquals(TRIGGERS, Traits.uncommentBattleTriggers(lines, "Battle2"));
	}

	@Test
	public void commentsAndUncommentsByPattern()
	{
		// A pattern found in a trigger's condition comments out that whole trigger, indices 1 to
		// 8, but not the turn-end trigger after it.
		String[] lines = Traits.commentBattleTriggersWithPattern(triggers(), "FoughtInCombat");
		for (int i=1; i<=8; i++)
			assertEquals("; " + TRIGGERS[i], lines[i]);
		assertEquals(TRIGGERS[9], lines[9]);
		assertArrayEquals(TRIGGERS, Traits.uncommentBattleTriggersWithPattern(lines, "FoughtInCombat"));

		// A line that is already commented stays untouched when commenting, and uncommenting keeps
		// its own semicolon.
		String[] block = {"Trigger battle3", "    WhenToTest PostBattle", "; section note", "    Condition FoughtInCombat"};
		String[] commented = {"; Trigger battle3", "; " + block[1], block[2], "; " + block[3]};
		assertArrayEquals(commented, Traits.commentBattleTriggersWithPattern(block.clone(), "FoughtInCombat"));
		assertArrayEquals(block, Traits.uncommentBattleTriggersWithPattern(commented, "FoughtInCombat"));
	}

	@Test
	public void printsEachWhenToTestOnce() throws Exception
	{
		String n = System.lineSeparator();
		// PostBattle occurs twice but prints once, so only two lines come out, in the order first
		// seen.
		assertEquals(TRIGGERS[2] + n + TRIGGERS[10] + n, Programs.printed(() -> Traits.printDistinctWhenToTests(triggers())));
	}
}
