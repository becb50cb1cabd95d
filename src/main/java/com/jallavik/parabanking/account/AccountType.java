/*
 * Defines the four kinds of bank account, including a system kind.
 */
package com.jallavik.parabanking.account;

public enum AccountType {CHECKING,SAVINGS,BUSINESS,SYSTEM}
