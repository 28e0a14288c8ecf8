package com.dorsadex.utils.database;

/** How a database quotes identifiers, so that a quoted name keeps its exact spelling. */
public interface QuotingStrategy {

    String quote(String identifier);

    /** The strategy for the database product name that JDBC metadata reports. */
    static QuotingStrategy getInstance(String databaseProductName) {
        // The SQL standard's double quotes, which H2, PostgreSQL and Oracle use.
        return new DoubleQuotesQuotingStrategy();
    }
}
