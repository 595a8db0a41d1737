/*
 * Recursively converts a kanji's part tree into the tree-view model, one node per part with
 * children kept in the same order.
 */
@file:JvmName("PartsScreenViewKt")

package sk.quabevan.aedict3.dict

import sk.quabevan.aedict.kanji.JpCharacter
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict3.util.android.PrettyTreeView

fun Kanji.PartTree.toPrettyTreeView(): PrettyTreeView.Tree<JpCharacter> {
   val me = PrettyTreeView.Tree(this.part)
   for (child in parts) {
      me.children += child.toPrettyTreeView()
   }
   return me
}
