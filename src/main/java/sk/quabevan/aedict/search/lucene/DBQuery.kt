/*
 * Builds a tree of query terms joined by OR and AND. The tree has two uses: queryAsString renders
 * it as a Lucene query string, and accepts tests an already loaded entry in memory. The companion
 * factories validate terms and normalise matchers for non-Japanese fields. They also simplify as
 * they combine: or() drops members already covered by a broader sibling, and() drops members
 * implied by a narrower one, both flatten nested nodes of their own kind, and both return a lone
 * survivor unwrapped. The sense and gloss helpers spread a word list across the primary language
 * and English.
 */
package sk.quabevan.aedict.search.lucene

import java.io.Serializable
import java.util.EnumSet
import java.util.Locale
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.IDisplayableEntry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.inflection.InflectableWordClass
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.splitByWhitespaces
import sk.quabevan.aedict.util.splitToWords
import sk.quabevan.aedict.util.toLinkedSet

sealed class DBQuery : Serializable{
	/**
	 * Scans from startAt to the end and returns the index of the first pair whose EntryRef this
	 * query accepts, or -1 if none does. A startAt past the last index gives an empty range and so
	 * -1.
	 */
	fun findFirstPairs(list : List<Pair<EntryRef, *>>, startAt:Int): Int {
		for (i in startAt..list.lastIndex) {
			if (accepts(list[i].first)) return i
		}
		return -1
	}
	abstract fun accepts(e: IDisplayableEntry): Boolean

	/**
	 * True for Or and And nodes. A parent wraps such children in parentheses so precedence
	 * survives when they are joined under another operator, e.g. a OR (b AND c).
	 */
	protected abstract fun containsMultipleTerms(): Boolean
	abstract val queryAsString : String
	data class Term(val field: String, val value: String, val match: MatcherEnum, val jp: Boolean) : DBQuery() {
		override fun containsMultipleTerms(): Boolean=false

		override val queryAsString : String
			get() {
			// Example: a Japanese term with value 食べ and StartsWith renders as field:"W食べ", and
			// with Exact as field:"W食べW". A value already ending in * gets no trailing W.
			var value = value
			if (jp) {
				if (match.mustStartWith) value = "W" + value
				if (match.mustEndWith) if (!value.endsWith("*")) value = value + "W"
			} else {
				// Non-Japanese prefix match: a single word renders unquoted, e.g. f:cat*. Several
				// words become one quoted phrase with * appended, e.g. f:"black cat*". Exact skips
				// this branch and gives f:"cat".
				if (!match.mustEndWith) {
					if (words.size <= 1) {
						return "${this.field}:${words[0]}*"
					} else {
						value += '*'
					}
				}
			}
			return "${this.field}:\"$value\""
		}

		companion object {
			/**
			 * term() applies this before construction, so non-Japanese Terms built through term()
			 * never carry Substring or EndsWith.
			 */
			private fun match(match: MatcherEnum, jp: Boolean): MatcherEnum {
				// Non-Japanese fields: substring degrades to prefix, suffix to exact match
				if (!jp) {
					if (match == MatcherEnum.Substring) return MatcherEnum.StartsWith
					if (match == MatcherEnum.EndsWith) return MatcherEnum.Exact
				}
				return match
			}

			/**
			 * The field and the trimmed value are replaced by the results of
			 * checkContainsValidCharacters, and the matcher is normalised by match().
			 */
			fun term(field: String, value: String, match: MatcherEnum, jp: Boolean): Term {
				val field = LuceneSearchUtils.checkContainsValidCharacters(field, "field", false)
				val value = LuceneSearchUtils.checkContainsValidCharacters(value.trim(), "value", false)
				return Term(field, value, match(match, jp), jp)
			}
		}

		/**
		 * Only the non-Japanese branch of queryAsString reads this. It is declared in the body, so
		 * it takes no part in data-class equality.
		 */
		private val words: List<String> by lazy { value.splitByWhitespaces() }
		private fun withMatch(match: MatcherEnum): Term {
			if (this.match == match) return this
			return Term(field, value, match, jp)
		}

		/**
		 * Variants of this term with fewer boundary requirements, each matching at least what this
		 * term matches; and() removes them as implied. Removing this at the end keeps a Term from
		 * discarding itself.
		 */
		val weakerTerms: Set<Term>
			get() {
				val set = hashSetOf<Term>()
				if (match.mustEndWith) {
					set += this.withMatch(MatcherEnum.startEnd(mustStart = match.mustStartWith, mustEnd = false))
				}
				if (match.mustStartWith) {
					set += this.withMatch(MatcherEnum.startEnd(mustStart = false, mustEnd = match.mustEndWith))
				}
				set += this.withMatch(MatcherEnum.Substring)
				set.remove(this)
				return set
			}

		/**
		 * Mirror of weakerTerms: variants that add the end requirement, the start requirement, or
		 * both (Exact), each matching no more than this term; or() removes them as already
		 * covered. An Exact term yields an empty set.
		 */
		val strongerTerms: Set<Term>
			get() {
				val set = hashSetOf<Term>()
				if (!match.mustEndWith) {
					set += this.withMatch(MatcherEnum.startEnd(mustStart = match.mustStartWith, mustEnd = true))
				}
				if (!match.mustStartWith) {
					set += this.withMatch(MatcherEnum.startEnd(mustStart = true, mustEnd = match.mustEndWith))
				}
				set.add(withMatch(MatcherEnum.Exact))
				set.remove(this)
				return set
			}

		/**
		 * Display form, unquoted. Unlike queryAsString, a Japanese value gets the trailing W even
		 * after *, and a non-Japanese prefix term always gets * without being split into words.
		 */
		override fun toString(): String {
			var value = value
			if (jp) {
				if (match.mustStartWith) value = "W" + value
				if (match.mustEndWith) value += "W"
			} else {
				if (!match.mustEndWith) value += "*"
			}
			return "$field:$value"
		}

		/**
		 * The field is not consulted. The matcher is tried against each kanji and reading; failing
		 * that, the value is searched as a case-insensitive substring of the glosses, whatever the
		 * matcher.
		 */
		override fun accepts(e: IDisplayableEntry): Boolean {
			if ((e.kanjis + e.readings).any { match.matches(value, it) }) return true
			val glosses = e.senses.spaceSeparatedGlosses.lowercase(Locale.getDefault())
			return glosses.contains(value.lowercase(Locale.getDefault()))
		}
	}

	/**
	 * The internal constructor leaves or() to flatten and prune children first. LinkedHashSet
	 * keeps the children distinct and in insertion order, which fixes the rendered order.
	 */
	data class Or internal constructor(
		internal val children: LinkedHashSet<out DBQuery>
	) : DBQuery() {
		override val queryAsString : String
			get() {
				return children.map { if (it.containsMultipleTerms()) "(" + it.queryAsString + ")" else it.queryAsString }.joinToString(" OR ")
			}
		/**
		 * A node needs 2 to 999 children. or() and and() unwrap a single survivor, so the lower
		 * bound holds; 1000 or more distinct children make construction throw.
		 */
		init {
			if (children.size < 2) throw IllegalArgumentException(
				"Parameter children: invalid value $children: " + "must contain 2 or more items"
			)
			if (children.size >= 1000) throw IllegalArgumentException(
				"Parameter children: invalid value ${children.take(10)}: contains too many items: ${children.size}"
			)
		}
		override fun toString(): String {
			return children.map { if (it.containsMultipleTerms()) "(" + it + ")" else it.toString() }
				.joinToString(" OR ")
		}

		override fun accepts(e: IDisplayableEntry): Boolean {
			return children.any { it.accepts(e) }
		}

		override fun containsMultipleTerms(): Boolean= true
	}

	data class And internal constructor(
		internal val children: LinkedHashSet<out DBQuery>
	) : DBQuery() {
		override val queryAsString : String
			get() {
				return children.map { if (it.containsMultipleTerms()) "(" + it.queryAsString + ")" else it.queryAsString }.joinToString(" AND ")
			}
		init {
			if (children.size < 2) throw IllegalArgumentException(
				"Parameter children: invalid value $children: " + "must contain 2 or more items"
			)
			if (children.size >= 1000) throw IllegalArgumentException(
				"Parameter children: invalid value ${children.take(10)}: contains too many items: ${children.size}"
			)
		}
		override fun toString(): String {
			return children.map { if (it.containsMultipleTerms()) "(" + it + ")" else it.toString() }
				.joinToString(" AND ")
		}

		override fun accepts(e: IDisplayableEntry): Boolean {
			return children.all { it.accepts(e) }
		}

		override fun containsMultipleTerms(): Boolean= true
	}

	companion object {
		/**
		 * Global switch read by wordClass(): true builds terms on field f with short codes, false
		 * builds inf terms from DictCode names.
		 */
		var useF=false
		@JvmStatic
		fun term(field: String, value: String, match: MatcherEnum, jp: Boolean): DBQuery {
			return Term.term(field, value, match, jp)
		}

		@JvmStatic
		fun inf(codes: Set<DictCode>): DBQuery {
			if (codes.isEmpty()) throw IllegalArgumentException("Parameter codes: invalid value $codes: empty")
			return or(codes.map { term("inf", it.name) }.toList())
		}

		/**
		 * Matches the whole set against fixed combinations, so any other mix throws. The matcher
		 * only matters for VERB_SURU, where EndsWith adds vss to vsi. The full set of classes
		 * becomes adjectives OR verbs.
		 */
		fun wordClass(wordClass:EnumSet<InflectableWordClass>, matcher:MatcherEnum = MatcherEnum.Exact): DBQuery {
			require(wordClass.isNotEmpty())
			return when {
				useF -> when {
					wordClass== InflectableWordClass.ADJ -> term("f", "a")
					wordClass== InflectableWordClass.VERB_GENERIC -> term("f", "v")
					wordClass== InflectableWordClass.VERB_GODAN -> term("f", "v5")
					wordClass== InflectableWordClass.VERB_ICHIDAN -> term("f", "v1")
					wordClass== EnumSet.allOf(InflectableWordClass::class.java) -> term("f", "a").or(term("f", "v"))
					wordClass== InflectableWordClass.VERB_SURU -> if (matcher == MatcherEnum.EndsWith) term("f", "vsi").or(term("f", "vss")) else term("f", "vsi")
					wordClass== InflectableWordClass.VERB_SURU_CLASS -> term("f", "vss")
					wordClass== InflectableWordClass.VERB_KURU -> term("f", "vk")
					else -> throw IllegalArgumentException("Parameter wordClass: invalid value $wordClass: illegal combination")
				}
				else -> when {
					wordClass== InflectableWordClass.ADJ -> inf(DictCode.ADJECTIVES)
					wordClass== InflectableWordClass.VERB_GENERIC -> inf(DictCode.VERBS)
					wordClass== InflectableWordClass.VERB_GODAN -> inf(DictCode.GODAN_VERBS)
					wordClass== InflectableWordClass.VERB_ICHIDAN -> inf(DictCode.ICHIDAN_VERBS)
					wordClass== EnumSet.allOf(InflectableWordClass::class.java) -> inf(DictCode.ADJECTIVES).or(inf(DictCode.VERBS))
					wordClass== InflectableWordClass.VERB_SURU -> if (matcher == MatcherEnum.EndsWith) inf(EnumSet.of(DictCode.vsi, DictCode.vss)) else inf(EnumSet.of(DictCode.vsi))
					wordClass== InflectableWordClass.VERB_SURU_CLASS -> inf(EnumSet.of(DictCode.vss))
					wordClass== InflectableWordClass.VERB_KURU -> inf(EnumSet.of(DictCode.vk))
					else -> throw IllegalArgumentException("Parameter wordClass: invalid value $wordClass: illegal combination")
				}
			}
		}

		@JvmStatic
		fun term(field: String, value: String): DBQuery {
			return term(field, value, MatcherEnum.Exact, false)
		}

		@JvmStatic
		fun jp(value: String, match: MatcherEnum): DBQuery {
			return term("jp", value, match, true)
		}

		@JvmStatic
		fun jpExact(value: String): DBQuery {
			return jp(value, MatcherEnum.Exact)
		}

		@JvmStatic
		fun jpStartsWith(value: String): DBQuery {
			return jp(value, MatcherEnum.StartsWith)
		}

		@JvmStatic
		fun jpEndsWith(value: String): DBQuery {
			return jp(value, MatcherEnum.EndsWith)
		}

		@JvmStatic
		fun jpSubstring(value: String): DBQuery {
			return jp(value, MatcherEnum.Substring)
		}

		private fun sense(value: String, match: MatcherEnum, language: Language): DBQuery {
			return term("sense" + language.ISO639BCode, value, match, false)
		}

		@JvmStatic
		fun senseAnyWordOrder(value:String , match:MatcherEnum, primaryLanguage: Language): DBQuery?{
			if(value.isBlank()) return null
			val list = value.splitToWords()
			if(list.isEmpty()) return null
			return senseAnyWordOrder(list.toLinkedSet(), match, primaryLanguage)
		}

		@JvmStatic
		fun senseAnyWordOrder(words: LinkedHashSet<String>, match: MatcherEnum, primaryLanguage: Language): DBQuery? {
			if (words.isEmpty()) throw IllegalArgumentException("Parameter words: invalid value $words: empty")
			if (words.size >= 200) return null
			return or(getLangs(primaryLanguage).map { lang ->
				and(words.map { sense(it, match, lang) })
			})
		}

		/**
		 * Lists the primary language first, then English unless the primary already is English, so
		 * English never appears twice.
		 */
		private fun getLangs(primaryLanguage: Language): List<Language> {
			val langs = arrayListOf(primaryLanguage)
			if (primaryLanguage != Language.ENGLISH) langs += Language.ENGLISH
			return langs
		}

		@JvmStatic
		fun senseStartsWith(value: String, language: Language): DBQuery {
			return sense(value, MatcherEnum.StartsWith, getLangs(language))
		}

		private fun sense(value: String, match: MatcherEnum, langs: List<Language>): DBQuery {
			return or(langs.map { sense(value, match, it) })
		}

		@JvmStatic
		fun senseExact(value: String, primaryLanguage: Language): DBQuery {
			return sense(value, MatcherEnum.Exact, getLangs(primaryLanguage))
		}

		@JvmStatic
		fun gloss(value: String, match: MatcherEnum, language: Language): DBQuery {
			return term("gloss" + language.ISO639BCode, value, match, false)
		}

		@JvmStatic
		fun glossAnyWordOrder(value: String?, match: MatcherEnum, primaryLanguage: Language): DBQuery? {
			if (value.isNullOrBlank()) return null
			val list = value.splitToWords()
			if (list.isEmpty()) return null
			return glossAnyWordOrder(list.toLinkedSet(), match, primaryLanguage, false)
		}

		/**
		 * ORs across languages; within each language the words are joined by AND when and is true,
		 * otherwise by OR. 200 or more words give null. An empty set reaches or() or and() with
		 * nothing to join, and that call throws.
		 */
		@JvmStatic
		fun glossAnyWordOrder(
			words: LinkedHashSet<String>,
			match: MatcherEnum,
			primaryLanguage: Language,
			and: Boolean = false
		): DBQuery? {
			if (words.size >= 200) return null
			return or(getLangs(primaryLanguage).map { lang ->
				if (and) {
					and(words.map { gloss(it, match, lang) })
				} else {
					or(words.map { gloss(it, match, lang) })
				}
			})
		}

		@JvmStatic
		fun or(vararg q: DBQuery): DBQuery {
			return or(q.toList())
		}

		@JvmStatic
		fun or(q: Collection<DBQuery>): DBQuery {
			if (q.isEmpty()) throw IllegalArgumentException("Parameter q: invalid value $q: empty")
			// Set equality collapses duplicates. The matchesMoreOrEqualThan pruning runs only when
			// a non-Term is present; lists of Terms alone rely on the strongerTerms step.
			val considered = q.toMutableSet()
			// drop queries already covered by another one
			if (considered.any { it !is Term }) {
				// The loop iterates a copy so that removal is allowed. Because removals happen one
				// at a time, of two queries that cover each other the later one is kept.
				for (it in ArrayList(considered.toList())) {
					if (considered.any { it2 -> it2 != it && it2.matchesMoreOrEqualThan(it) }) {
						considered.remove(it)
					}
				}
			}
			// Children of nested Or nodes are lifted into this level in first-seen order, and
			// pruning runs again below because the lifted children may be covered by a sibling.
			val flattened = considered.flatMap { if (it is Or) it.children else listOf(it) }.toLinkedSet()
			for (it in ArrayList(flattened)) {
				// Example: jpStartsWith(x) OR jpExact(x) keeps only the StartsWith term, since
				// every exact hit is also a prefix hit. Only Terms with the same field, value and
				// jp flag are compared.
				if (it is Term) {
					flattened.removeAll(it.strongerTerms)
				}
			}
			if (flattened.any { it !is Term }) {
				for (it in ArrayList(flattened)) {
					if (flattened.any { it2 -> it2 != it && it2.matchesMoreOrEqualThan(it) }) {
						flattened.remove(it)
					}
				}
			}
			when (flattened.size) {
				1 -> return flattened.first()
				else -> return Or(flattened)
			}
		}

		@JvmStatic
		fun and(vararg q: DBQuery): DBQuery {
			return and(q.toList())
		}

		@JvmStatic
		fun and(q: Collection<DBQuery>): DBQuery {
			if (q.isEmpty()) throw IllegalArgumentException("Parameter q: invalid value $q: empty")
			// Children of nested And nodes are lifted into this level; nested Or nodes stay as
			// single children.
			val flattened = q.flatMap { if (it is And) it.children else listOf(it) }.toLinkedSet()
			// weaker terms are implied by the stronger ones
			for (it in ArrayList(flattened)) {
				// Example: jpExact(x) AND jpStartsWith(x) reduces to the Exact term, since an
				// exact hit already satisfies the prefix condition.
				if (it is Term) {
					flattened.removeAll(it.weakerTerms)
				}
			}
			when (flattened.size) {
				1 -> return flattened.first()
				else -> return And(flattened)
			}
		}

	}
}
