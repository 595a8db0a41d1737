/*
 * Builds the potential form of a verb. Ichidan stems take "rareru", godan and v5aru stems take
 * "eru", and kuru, zuru and both kinds of suru have fixed results, with suru giving "dekiru".
 */
package sk.quabevan.aedict.inflection

class PotentialInflector : AbstractBaseInflector() {
    override fun getName() = "Potential"
    override fun inflectIchidan(verb: String): String = getIchidanForm1(verb) + "rareru"
    override fun inflectGodan(verb: String): String = stripGodan(verb) + "eru"
    override fun inflectV5aru(verb: String): String = stripV5aru(verb) + "eru"
    override fun inflectKuru() = "korareru"
    override fun inflectZuru() = "zureru"
    override fun inflectSuru() = "dekiru"
    override fun inflectSuruSpecial() = "dekiru"
}
