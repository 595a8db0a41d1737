/*
 * Builds the download screen as an Anko layout and keeps references to its widgets so that other
 * code can update them after createView runs. A rounded top panel stacks a status line, a progress
 * caption, a horizontal progress bar and a queue line. Below it, a dictionary list fills the
 * remaining height.
 */
package sk.quabevan.aedict3.dict.download

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict3.R
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

internal class DownloadUI : AnkoComponent<Activity>
{
    /**
     * Like the other lateinit fields, this is assigned only inside createView, so reading it
     * before the view is built throws UninitializedPropertyAccessException.
     */
    lateinit var progress : ProgressBar
    lateinit var progressText : TextView
    lateinit var queue : TextView
    lateinit var dictionaryList: DictionaryListView
    lateinit var statusMessage: TextView

    override fun createView(ui: AnkoContext<Activity>) = with (ui)
    {
        verticalLayout {
            verticalLayout {
                backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
                horizontalPadding = dip(4)

                statusMessage = textView().lparams {
                    width = matchParent
                    height = wrapContent
                }

                progressText = textView().lparams {
                    width = matchParent
                    height = wrapContent
                }

                // horizontal style so that the bar shows the actual percentage
                val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
                // The bar is built with a plain constructor rather than an Anko builder, so it has
                // to be added to the panel by hand before lparams can be applied to it.
                addView(bar)
                bar.progress = 0
                bar.isIndeterminate = false
                // With a maximum of 100, the progress value is read as a percent: for example,
                // progress = 40 fills 40% of the bar.
                bar.max = 100
                progress = bar.lparams {
                    width = matchParent
                    height = wrapContent
                }

                queue = textView().lparams {
                    width = matchParent
                    height = wrapContent
                }
            }.lparams { width = matchParent;height = wrapContent}

            // The list uses matchParent height, while the panel above it uses wrapContent, so the
            // list takes whatever vertical space the panel leaves.
            dictionaryList = dictionaryListView().lparams {
                width = matchParent
                height = matchParent
            }
        }
    }
}
