/*
 * Holds a validated loan policy and computes the total owed on a principal and the amount of each
 * installment. The constructor rejects out-of-range values, and from reads configured seconds and
 * converts them to milliseconds.
 */
package com.jallavik.parabanking.finance;

import com.jallavik.parabanking.account.Money;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.bukkit.configuration.ConfigurationSection;

/** Immutable loan policy snapshot. */
public final class LoanRules {
  public final boolean enabled, defaultAutoPay;
  public final BigDecimal minimum, maximum, rate, minimumBalance, maximumOutstanding;
  public final int installments, maximumConcurrent;
  /**
   * All four durations are in milliseconds.
   */
  public final long interval, grace, minimumAge, retry;

  /**
   * Amounts pass through Money checks; rate is a percentage with at most four decimal places from
   * 0 to 100.
   */
  public LoanRules(boolean enabled, BigDecimal minimum, BigDecimal maximum, BigDecimal rate,
      int installments, int maximumConcurrent, long interval, long grace, long minimumAge,
      BigDecimal minimumBalance, BigDecimal maximumOutstanding, long retry, boolean defaultAutoPay) {
    this.enabled=enabled;
    this.minimum=Money.requirePositive(minimum);
    this.maximum=Money.requirePositive(maximum);
    this.rate=rate;
    this.minimumBalance=Money.requireValid(minimumBalance);
    this.maximumOutstanding=Money.requirePositive(maximumOutstanding);
    // Installments 1 to 120, concurrent loans 1 to 10; interval and retry 60,000 to 31,536,000,000
    // ms (365 days), grace and minimum age 0 to 31,536,000,000 ms.
    if (minimum.compareTo(maximum)>0 || rate.scale()>4 || rate.signum()<0
        || rate.compareTo(new BigDecimal("100"))>0 || installments < 1 || installments > 120
        || maximumConcurrent < 1 || maximumConcurrent > 10 || interval < 60_000 || interval > 31_536_000_000L
        || grace < 0 || grace > 31_536_000_000L || minimumAge < 0 || minimumAge > 31_536_000_000L
        || minimumBalance.signum()<0 || retry < 60_000 || retry > 31_536_000_000L) {
      throw new IllegalArgumentException("Invalid loan rules");
    }
    this.installments=installments;
    this.maximumConcurrent=maximumConcurrent;
    this.interval=interval;
    this.grace=grace;
    this.minimumAge=minimumAge;
    this.retry=retry;
    this.defaultAutoPay=defaultAutoPay;
    // Rejects rules whose total owed on the maximum principal is not a valid amount.
    total(maximum);
  }

  /**
   * Interest is rounded half-up to cents before adding: 1000.00 at 5.00 gives 50.00, total
   * 1050.00; 333.33 at 2.5 gives 8.33325, rounded 8.33, total 341.66.
   */
  public BigDecimal total(BigDecimal principal) {
    return Money.requirePositive(principal.add(principal.multiply(rate)
        .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP)));
  }

  /**
   * Rounds up to the cent, so installments can sum above the total: 100.00 over 3 is 33.34 each,
   * 100.02 in all.
   */
  public BigDecimal installment(BigDecimal total) {
    return total.divide(BigDecimal.valueOf(installments), 2, RoundingMode.CEILING);
  }

  /**
   * Defaults apply per key; multiplyExact throws ArithmeticException when seconds times 1000
   * overflows a long, for example 604,800 s becomes 604,800,000 ms.
   */
  public static LoanRules from(ConfigurationSection c) {
    return new LoanRules(c.getBoolean("loans.enabled", true),
        new BigDecimal(c.getString("loans.minimum", "100.00")),
        new BigDecimal(c.getString("loans.maximum", "10000.00")),
        new BigDecimal(c.getString("loans.interest-percent", "5.00")),
        c.getInt("loans.installments", 4), c.getInt("loans.maximum-concurrent", 2),
        Math.multiplyExact(c.getLong("loans.payment-interval-seconds", 604_800), 1000),
        Math.multiplyExact(c.getLong("loans.grace-seconds", 259_200), 1000),
        Math.multiplyExact(c.getLong("loans.minimum-account-age-seconds", 0), 1000),
        new BigDecimal(c.getString("loans.minimum-checking-balance", "0.00")),
        new BigDecimal(c.getString("loans.maximum-outstanding", "25000.00")),
        Math.multiplyExact(c.getLong("loans.retry-seconds", 3600), 1000),
        c.getBoolean("loans.default-auto-pay", false));
  }
}
