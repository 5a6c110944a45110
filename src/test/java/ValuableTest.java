/*
 * Checks that two dehydrated Valuables joined into one string come back in order through
 * Rehydrate.getLine, with nothing left over.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValuableTest {

    @Test
    public void severalValuablesComeBackFromOneString() {
        String whole = new Valuable("one").dehydrate().concat(new Valuable("two\nlines").dehydrate());
        String[] first = Rehydrate.getLine(whole, "Valuable");
        assertEquals("one", new Valuable(new Rehydrate(first[0])).toString());
        String[] second = Rehydrate.getLine(first[1], "Valuable");
        assertEquals("two\nlines", new Valuable(new Rehydrate(second[0])).toString());
        // The empty remainder shows that the second line used up the rest.
        assertEquals("", second[1]);
    }
}
