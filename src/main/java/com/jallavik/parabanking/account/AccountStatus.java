/*
 * Defines the four status values a bank account can hold.
 */
package com.jallavik.parabanking.account;

public enum AccountStatus {ACTIVE,FROZEN,LOCKED,CLOSED}
