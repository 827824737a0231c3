package com.prisanex.ccas.model.sqlite.table;

/**
 * Base of the provider's tables; each keeps its name, columns, SQL and content URI as constants.
 */
public abstract class BaseTable {
}
