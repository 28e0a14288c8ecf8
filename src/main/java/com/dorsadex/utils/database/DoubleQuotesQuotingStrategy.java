package com.dorsadex.utils.database;

/** Quotes an identifier in double quotes, doubling the double quotes inside it. */
public class DoubleQuotesQuotingStrategy implements QuotingStrategy {

    @Override
    public String quote(String identifier) {
        // Example: the name my"table becomes "my""table".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
