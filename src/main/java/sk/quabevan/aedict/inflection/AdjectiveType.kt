/*
 * The adjective classes by which AdjectiveInflection.inflect chooses its endings.
 */
package sk.quabevan.aedict.inflection

enum class AdjectiveType {
    /** i-adjective (adj-i), e.g. takai */
    AdjI,
    /** ii and the adjectives ending in it (adj-ix), inflected from yoi: yokatta */
    AdjIX,
    /** na-adjective (adj-na), e.g. kirei */
    AdjNa,
}
