/*
 * Feeds token strings straight to ExpressionEvaluator.evaluate and checks its formatted text, its
 * null answer for bad input and the value it leaves in lastResultValue.
 */
package com.brivovio.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.DecimalFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorTest
{
    @Before
    public void twoDecimalPlaces()
    {
        // The format is static and shared, so each test sets two decimal places with grouping;
        // trailing zeros are dropped, as in 0.5.
        MainActivity.displayDecimalFormat = new DecimalFormat("#,###.##");
    }

    @Test
    public void powerBeforeProductBeforeSumAndEqualLevelsLeftToRight()
    {
        assertEquals("14", ExpressionEvaluator.evaluate("2a3c4"));
        assertEquals("18", ExpressionEvaluator.evaluate("2c3e2"));
        assertEquals("2", ExpressionEvaluator.evaluate("8d2d2"));
        // Powers chain left to right: (2^3)^2 = 64, not 2^9.
        assertEquals("64", ExpressionEvaluator.evaluate("2e3e2"));
        assertEquals("4", ExpressionEvaluator.evaluate("10b3b3"));
    }

    @Test
    public void signAfterAnOperatorBelongsToTheNumber()
    {
        // 3 × −2 = −6, with its minus written as b.
        assertEquals("b6", ExpressionEvaluator.evaluate("3cb2"));
        assertEquals("0.5", ExpressionEvaluator.evaluate("2eb1"));
    }

    @Test
    public void separatorsAreIgnoredAndResultsGrouped()
    {
        assertEquals("1,001,000.5", ExpressionEvaluator.evaluate("1,000,000a1,000.5"));
        assertEquals("0.5", ExpressionEvaluator.evaluate("50d100"));
        assertEquals("0.33", ExpressionEvaluator.evaluate("1d3"));
        assertEquals(1 / 3.0, MainActivity.lastResultValue, 1e-12);
    }

    @Test
    public void noValueForDivisionByZeroOrMalformedInput()
    {
        // 1÷0 gives infinity; 5a, 1.2.3, 2cc3 and the empty string each hand Double.parseDouble a
        // string it cannot read.
        assertNull(ExpressionEvaluator.evaluate("1d0"));
        assertNull(ExpressionEvaluator.evaluate("5a"));
        assertNull(ExpressionEvaluator.evaluate("1.2.3"));
        assertNull(ExpressionEvaluator.evaluate("2cc3"));
        assertNull(ExpressionEvaluator.evaluate(""));
    }
}
