/*
 * Static helpers: an arithmetic mean that smooths the sensor histories of the survival screen,
 * plus precompiled regex pattern arrays.
 */
package jinh.survival;

import java.util.regex.Pattern;

public class Averages
{
    /**
     * Sums all values, then divides by the length, so an empty array gives 0f/0 = NaN.
     */
    public static float average(float[] numbers)
    {
        float average = 0;
        for (float num : numbers) average += num;
        return average / numbers.length;
    }

    public static final Pattern[] morsePatterns = new Pattern[]{
            Pattern.compile("\\s"),                     // SPACE
            Pattern.compile("[Dd]i"),
            Pattern.compile("[Dd]i-|[Dd]it|[Dd]ah"),
            Pattern.compile("[Dd]ah-")
    };

    public static final Pattern[] hangulPatterns = new Pattern[]{
            Pattern.compile("\ub3c8|\uc2a4|\uc4f0|\ucbd4|\\s")
    };
}
