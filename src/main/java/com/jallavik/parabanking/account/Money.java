/*
 * Validates money amounts as two-decimal BigDecimals whose magnitude is at most one trillion. Also
 * parses typed, positive amounts.
 */
package com.jallavik.parabanking.account;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Money {
    public static final BigDecimal MAX = new BigDecimal("1000000000000.00");
    private Money(){}
    public static BigDecimal requireValid(BigDecimal value) {
        if (value == null || value.abs().compareTo(MAX)>0) throw new IllegalArgumentException("invalid-amount");
        // UNNECESSARY rounding makes any value needing a third decimal fail, so 1.005 throws while
        // 1.5 becomes 1.50.
        try { return value.setScale(2, RoundingMode.UNNECESSARY); } catch (ArithmeticException ex){throw new IllegalArgumentException("invalid-amount");}
    }
    public static BigDecimal requirePositive(BigDecimal value){BigDecimal n=requireValid(value); if(n.signum()<=0)throw new IllegalArgumentException("invalid-amount"); return n;}
    public static BigDecimal parse(String text){
        // The pattern allows 13 integer digits, but 9999999999999 still fails MAX in requireValid.
        // The text "0" matches the pattern but fails the positivity check.
        if(text==null||!text.matches("[0-9]{1,13}(\\.[0-9]{1,2})?"))throw new IllegalArgumentException("invalid-amount"); return requirePositive(new BigDecimal(text));
    }
}
