// Stand-in for the maker's bot result library (com.dorsadex.spa.bot.bep): the snapshot formats.
package com.dorsadex.spa.bot.bep.output.v1;

/** The format a result snapshot is written in. */
public enum SnapshotType {
    CSV
}
