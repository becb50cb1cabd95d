package com.jallavik.parabanking.card;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Immutable snapshot of one stored card; limit is the daily spending cap (UTC day) and created is
 * epoch milliseconds.
 */
public final class BankCard {
    public final UUID id, account, owner; public final Status status; public final BigDecimal limit; public final long created;

    public BankCard(UUID id, UUID account, UUID owner, Status status, BigDecimal limit, long created) {
        this.id = id; this.account = account; this.owner = owner; this.status = status; this.limit = limit; this.created = created;
    }

    /**
     * freeze sets LOCKED, unfreeze sets ACTIVE and cancel sets CANCELLED. Only a CANCELLED card is
     * refused a card item.
     */
    public enum Status { ACTIVE, LOCKED, CANCELLED }
}
