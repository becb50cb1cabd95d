/*
 * Roles decide spending (all but VIEWER) and managing (OWNER, MANAGER).
 */
package com.jallavik.parabanking.business;

public enum BusinessRole {
    OWNER, MANAGER, EMPLOYEE, VIEWER;
    public boolean spend() { return this != VIEWER; }
    public boolean manage() { return this == OWNER || this == MANAGER; }
}
