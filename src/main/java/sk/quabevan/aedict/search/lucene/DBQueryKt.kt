@file:JvmName("DBQueryKt")

package sk.quabevan.aedict.search.lucene

infix fun DBQuery.and(other: DBQuery): DBQuery = DBQuery.and(this, other)
infix fun DBQuery.or(other: DBQuery): DBQuery = DBQuery.or(this, other)

/**
 * Returns `true` if other [DBQuery] is the same query or is included in this query.
 */
infix fun DBQuery.matchesMoreOrEqualThan(other: DBQuery): Boolean =
	this == other || (other is DBQuery.And && other.children.contains(this)) ||
		(this is DBQuery.Or && this.children.contains(other)) ||
		(this is DBQuery.Term && other is DBQuery.Term && this.strongerTerms.contains(other))
