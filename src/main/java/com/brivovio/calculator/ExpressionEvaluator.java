package com.brivovio.calculator;

// evaluates a token expression without parentheses: numbers (with "," separators, "." and an "E" exponent)
// joined by a +, b -, c ×, d ÷ and e ^; an "a" or "b" right after an operator is the sign of the next number
public class ExpressionEvaluator
{
    private final String expression;
    private int pos;

    private ExpressionEvaluator(String expression)
    {
        this.expression = expression;
    }

    // returns the value in the chosen decimal places with "b" as its minus, or null if it can't be evaluated
    public static String evaluate(String expression)
    {
        ExpressionEvaluator evaluator = new ExpressionEvaluator(expression);
        double value;
        try {
            value = evaluator.sum();
        } catch (NumberFormatException e) {
            return null;
        }
        if (evaluator.pos < expression.length() || Double.isNaN(value) || Double.isInfinite(value))
            return null;
        MainActivity.lastResultValue = value;
        return MainActivity.displayDecimalFormat.format(value).replaceAll("-", "b");
    }

    // "+" and "-": the lowest level
    private double sum()
    {
        double value = product();
        while (next('a') || next('b')) {
            if (expression.charAt(pos++) == 'a')
                value += product();
            else
                value -= product();
        }
        return value;
    }

    // "×" and "÷"
    private double product()
    {
        double value = power();
        while (next('c') || next('d')) {
            if (expression.charAt(pos++) == 'c')
                value *= power();
            else
                value /= power();
        }
        return value;
    }

    // "^" binds tighter than the others
    private double power()
    {
        double value = number();
        while (next('e')) {
            pos++;
            value = Math.pow(value, number());
        }
        return value;
    }

    // a number with its sign, if any
    private double number()
    {
        int start = pos;
        if (next('a') || next('b'))
            pos++;
        while (pos < expression.length() && "0123456789,.".indexOf(expression.charAt(pos)) >= 0)
            pos++;
        if (next('E')) {
            pos++;
            if (next('a') || next('b'))
                pos++;
            while (pos < expression.length() && Character.isDigit(expression.charAt(pos)))
                pos++;
        }
        return Double.parseDouble(expression.substring(start, pos).replaceAll(",", "")
                .replace('a', '+').replace('b', '-'));
    }

    private boolean next(char token)
    {
        return pos < expression.length() && expression.charAt(pos) == token;
    }
}
