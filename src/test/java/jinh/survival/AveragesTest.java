/*
 * Checks the plain mean helper, including an empty array, and checks that each sound pattern
 * matches the spellings listed for it.
 */
package jinh.survival;

import org.junit.Test;

import static org.junit.Assert.*;

public class AveragesTest
{
    @Test
    public void averageIsTheMeanAndNaNOfNothing()
    {
        // (1 + 2 + 6) / 3 = 3, compared exactly with a delta of 0.
        assertEquals(3, Averages.average(new float[]{1, 2, 6}), 0);
        // An empty array gives 0 / 0, which is NaN rather than an exception.
        assertTrue(Float.isNaN(Averages.average(new float[0])));
    }

    @Test
    public void patternsMatchAsWritten()
    {
        assertTrue(Averages.morsePatterns[0].matcher("\t").matches());
        assertTrue(Averages.morsePatterns[1].matcher("Di").matches());
        for (String sound : new String[]{"di-", "Dit", "dah"})
            assertTrue(sound, Averages.morsePatterns[2].matcher(sound).matches());
        assertTrue(Averages.morsePatterns[3].matcher("Dah-").matches());
        // find() rather than matches(): no part of "da" fits the third pattern.
        assertFalse(Averages.morsePatterns[2].matcher("da").find());
        // The escaped characters and a single space each match the first Hangul pattern as a
        // whole.
        for (String sound : new String[]{"\ub3c8", "\uc2a4", "\uc4f0", "\ucbd4", " "})
            assertTrue(Averages.hangulPatterns[0].matcher(sound).matches());
        assertFalse(Averages.hangulPatterns[0].matcher("a").find());
    }
}
