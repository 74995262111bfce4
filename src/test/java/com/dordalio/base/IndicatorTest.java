/*
 * Checks pattern lookup in an Indicator tree. A literal pattern beats one with ?, which beats one
 * with *. A lookup with no match gives null, and adding a pattern again replaces it.
 */
package com.dordalio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IndicatorTest {

    /**
     * The three patterns share one prefix, so each lookup below must choose between them. Only the
     * * pattern gets an aux id.
     */
    private static Indicator tree() {
        Indicator root = new Indicator();
        root.addIndicator(1, "literal", "5917", null);
        root.addIndicator(2, "one", "591?", null);
        root.addIndicator(3, "any", "591*", 30);
        return root;
    }

    @Test
    public void bestMatchWins() {
        Indicator root = tree();

        assertEquals(Integer.valueOf(1), root.getIndicator("5917").getIndicatorId());
        assertEquals(Integer.valueOf(2), root.getIndicator("5918").getIndicatorId());
        // Five characters fit neither the literal nor the one-character ? pattern, which leaves
        // only *.
        Indicator any = root.getIndicator("59180");
        assertEquals(Integer.valueOf(3), any.getIndicatorId());
        assertEquals(Integer.valueOf(30), any.getAuxId());
    }

    @Test
    public void starNeedsOneMoreCharacterAndNoMatchGivesNull() {
        Indicator root = new Indicator();
        root.addIndicator(3, "any", "591*", null);

        assertEquals("591*", root.getIndicator("5917").getIndicator());
        // The bare prefix gives null, so * needs at least one more character.
        assertNull(root.getIndicator("591"));
        assertNull(root.getIndicator("6917"));
    }

    @Test
    public void addingAgainOverwrites() {
        Indicator root = tree();

        root.addIndicator(4, "new", "5917", null);

        assertEquals("new", root.getIndicator("5917").getIndicatorName());
    }
}
