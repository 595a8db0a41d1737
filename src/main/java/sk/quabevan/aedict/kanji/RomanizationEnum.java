/*
 * Pairs each selectable romanization choice with its IRomanization implementation, exposed through
 * the public final field r.
 */
package sk.quabevan.aedict.kanji;

import org.jetbrains.annotations.NotNull;

public enum RomanizationEnum {
    Hepburn(IRomanization.HEPBURN),
    NihonShiki(IRomanization.NIHON_SHIKI),
    KunreiShiki(IRomanization.KUNREI_SHIKI),
    NoRomanization(IRomanization.IDENTITY);

    @NotNull
    public final IRomanization r;

    RomanizationEnum(@NotNull IRomanization r) {
        this.r = r;
    }
}
