/*
 * Immutable values for a business account: the bank account, its slug, a role (which the GUI shows
 * as ADMIN when null) and a limit shown as daily, plus a nested member entry.
 */
package com.jallavik.parabanking.business;

import com.jallavik.parabanking.account.BankAccount;

import java.math.BigDecimal;
import java.util.UUID;

public final class BusinessAccount {
    public final BankAccount account;
    public final String slug;
    public final BusinessRole role;
    public final BigDecimal limit;

    public BusinessAccount(BankAccount account, String slug, BusinessRole role, BigDecimal limit) {
        this.account = account;
        this.slug = slug;
        this.role = role;
        this.limit = limit;
    }

    /**
     * One member of a business, with id, display name, role and daily limit; the GUI pages these
     * fourteen at a time and edits role and limit.
     */
    public static final class Member {
        public final UUID id;
        public final String name;
        public final BusinessRole role;
        public final BigDecimal limit;
        public Member(UUID id, String name, BusinessRole role, BigDecimal limit) {
            this.id = id;
            this.name = name;
            this.role = role;
            this.limit = limit;
        }
    }
}
