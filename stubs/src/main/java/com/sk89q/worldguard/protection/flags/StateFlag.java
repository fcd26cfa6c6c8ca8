// Stand-in for the WorldGuard/WorldEdit API: only what SendAnywhere and its tests call.
package com.sk89q.worldguard.protection.flags;

/** A region flag; the queries here take none into account. */
public final class StateFlag {
}
