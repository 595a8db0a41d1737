/*
 * Runs the app's main search screen. Text typed into the omnibox is searched either live on every
 * edit, or on Enter or the search button, which opens ResultActivity. onResume fills the omnibox
 * first: a buffered voice result wins, otherwise the configured prefill is used. It then runs one
 * live search and only after that attaches the text watcher, which onPause detaches again. Speech
 * recognition runs as a separate activity whose result comes back through onActivityResult. The
 * resumed flag and the voiceRecognitionResult buffer decide whether that text goes straight into
 * the omnibox or waits for the next onResume.
 */
package sk.quabevan.aedict3.search

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import java.nio.charset.Charset
import java.util.Locale
import org.jetbrains.anko.onClick
import org.jetbrains.anko.setContentView
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.isJpChar
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.lucene.LuceneSearchUtils
import sk.quabevan.aedict.util.Timing
import sk.quabevan.aedict.util.codePoints
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.NavigationDrawerFragment
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.WelcomeActivity
import sk.quabevan.aedict3.dict.formatTo
import sk.quabevan.aedict3.unitedkanjisearch.UnitedKanjiSearchActivity
import sk.quabevan.aedict3.util.KConfig
import sk.quabevan.aedict3.util.PrefillOmnisearchEnum
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import sk.quabevan.aedict3.util.android.Views
import sk.quabevan.aedictkanjidrawpractice.util.android.canAccessClipboard
import sk.quabevan.aedictkanjidrawpractice.util.android.clipboardManager2
import sk.quabevan.aedictkanjidrawpractice.util.android.textSafe
import sk.quabevan.aedictkanjidrawpractice.util.android.setDefaultAction

class MainActivity : AppCompatActivity() {
    /**
     * Every view this activity touches is reached through this holder, including the omnibox, the
     * buttons, the filter view and the result panels.
     */
    private val ui = MainActivityUI()

    companion object {
        // onActivityResult matches on this code to pick out speech recognition results; any other
        // code is passed to super.
        private val REQUEST_CODE_SPEECH_RECOGNITION = 21303
        private val log = LoggerFactory.getLogger(MainActivity::class.java)

        @JvmStatic
        fun launch(ctx: Activity) {
            ctx.startActivity(Intent(ctx, MainActivity::class.java))
        }
    }

    /**
     * True only from the end of onResume until onPause; setVoiceRecognitionResult uses it to
     * choose between writing the omnibox now and buffering.
     */
    private var resumed = false
    /**
     * Looked up and cast on the first liveSearch call, then reused for the activity's lifetime.
     */
    private var searchResultFragment: SearchResultView? = null
    /**
     * Holds recognized text that arrived while not resumed; the next onResume uses it instead of
     * the configured prefill and then sets it back to null, so it is applied once.
     */
    private var voiceRecognitionResult: String? = null
    /**
     * Chooses which prefill setting onResume asks the config for, via
     * getPrefillOmnisearch(notification).
     */
    private var notification = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        val timing = Timing("pre-create")

        AedictApp.preActivityCreate(this)
        timing.mark("super")

        super.onCreate(savedInstanceState)
        timing.mark("setContentView")

        ui.setContentView(this)

        log.info("Starting Aedict ${AedictApp.getVersion()} ${Locale.getDefault()} ${Charset.defaultCharset()}")

        // When WelcomeActivity.launch reports true, the rest of setup is skipped, so none of the
        // listeners below are wired for this instance.
        if (WelcomeActivity.launch(this))
            return

        timing.mark("showRomaji")
        RomajiKanaFragment.addToActivity(this)

        timing.mark("UI")
        // Enter in the omnibox is routed through hardwareEnterPressed, which behaves differently
        // in live search mode.
        ui.omnibox.setDefaultAction { hardwareEnterPressed() }
        ui.omnisearch.setOnClickListener { search() }
        ui.speechRecognition.setOnClickListener {
            if (!isSpeechRecognitionSupported()) {
                Snackbar.make(ui.speechRecognition, "Your phone says that Speech Recognition is not supported", Snackbar.LENGTH_LONG).show()
            } else {
                // Requests free-form recognition in Japanese; the answer arrives in
                // onActivityResult under REQUEST_CODE_SPEECH_RECOGNITION.
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ja")
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please speak japanese word or phrase")
                startActivityForResult(intent, REQUEST_CODE_SPEECH_RECOGNITION)
            }
        }
        ui.kanjiPad.setOnClickListener { UnitedKanjiSearchActivity.launch(this) }

        notification = intent.getBooleanExtra("notification", false)

        ui.fab.onClick {
            NavigationDrawerFragment.get(this).open()
        }

        timing.mark("post-create")
        log.info("Activity created in ${timing.finish()}")
    }

    /**
     * In live search mode the results already follow the typing, so Enter only hides the soft
     * keyboard instead of launching a search.
     */
    private fun hardwareEnterPressed() {
        if (AedictApp.getConfig().isLiveSearch)
            Views.setSoftKeyboardVisible(false, ui.omnibox, this, false)
        else
            search()
    }

    /**
     * Attached only between onResume and onPause, so the text onResume sets beforehand does not
     * reach it.
     */
    private val omniboxChangeListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // If the text ends with a space followed by the Japanese text from the clipboard,
            // remove that space.
            if (canAccessClipboard) {
                // Only the first 20 characters of the trimmed clipboard are compared, and a blank
                // clipboard skips the check.
                val ct = clipboardManager2.textSafe.trim()
                if (ct.isNotEmpty()) {
                    val clip = ct.let {
                        if (it.length > 20) it.substring(0, 20) else it
                    }
                    // The space is removed only if every code point of the clipped text is
                    // Japanese, so pasting Latin text after a space keeps the space.
                    if (clip.codePoints.all { it.isJpChar() }) {
                        val text = getSearchText()
                        if (text.endsWith(" $clip")) {
                            // Example: the text "食べる 日本" with clipboard "日本" becomes "食べる" plus
                            // "日本", giving "食べる日本".
                            val searchText =
                                    text.substring(0, text.length - clip.length - 1)
                                            .plus(clip)
                            // setText re-enters this watcher with the shortened text, and that
                            // pass reaches liveSearch, so returning below avoids searching twice.
                            ui.omnibox.setText(searchText)
                            ui.omnibox.setSelection(ui.omnibox.length())
                            return
                        }
                    }
                }
            }

            liveSearch()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // do nothing
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // do nothing
        }

    }

    /**
     * The mic is treated as supported when at least one installed activity answers
     * ACTION_RECOGNIZE_SPEECH.
     */
    private fun isSpeechRecognitionSupported(): Boolean {
        val pm = packageManager
        val activities = pm.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
        return activities.isNotEmpty()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_clear_recently_viewed -> {
                DialogUtils(this).showYesNoDialog("Clear the 'Recently Viewed' list?") { _, _ ->
                    AedictApp.getUserData().recentlyViewed.clear()
                    // Visibility is recomputed because an empty recently-viewed list switches that
                    // panel off in favour of the intro.
                    updateFragmentsVisibility()
                    ui.recentlyViewedFragment.refresh()
                }
                return true
            }
            R.id.action_help -> {
                val builder = SpanStringBuilder(this)
                with(builder) {
                    append("- Type in romaji to search\n", bold())
                    append("Searching for taberu will find たべる\n")
                    append("- Use xn to force n\n", bold())
                    append("bonyari translates to ぼにゃり, while boxnyari translates to ぼんやり\n")
                    append("- Use x\n", bold())
                    append("xa translates to small ぁ\nxzu translates to づ\nSee the Kana Table for more x combinations\n")
                    append("- Use wildcards: * and ?\n", bold())
                    append("? matches one kana character, e.g. ta?ru matches たてる, たべる and more\n")
                    append("* matches zero, one or more kana characters\n")
                    append("- Use filter\n", bold())
                    append("Press the upper-right filter icon to search only for, say, verbs from JLPT5\n")
                }

                DialogUtils(this).showInfoDialog("Search Tips", builder)
                true
            }
            R.id.action_advanced -> {
                // Toggling the advanced panel reruns liveSearch, which returns at once when live
                // search is off.
                AedictApp.getConfig().flipAdvancedPanelVisible()
                ui.filterView.updateVisibility()
                liveSearch()
                true
            }
            else -> false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The order matters: the omnibox is filled and searched once before the text watcher is added,
     * so the prefill does not trigger a second search through the watcher.
     */
    override fun onResume() {
        val timing = Timing("super")

        super.onResume()

        if (WelcomeActivity.launch(this))
            return

        timing.mark("fragments")
        updateFragmentsVisibility()

        timing.mark("ui")
        val config = AedictApp.getConfig()
        ui.setSearchViewLocation(!config.isMoveOmnisearchToBottom)

        ui.omnibox.requestFocus()
        Views.setSoftKeyboardVisible(config.isOmnisearchShowSoftInput, ui.omnibox, this, true)

        // The extension and storage notices are only attempted when showInfoOnce for the version
        // notice returns false.
        if (!DialogUtils(this).showInfoOnce(AedictApp.getVersion(), "What's new in ${AedictApp.getVersion()}", getString(R.string.whatsNewText))) {
            DialogUtils(this).showInfoOnce("extension-reader", "Extensions", R.layout.dialog_extensions_reader)

            if (AedictApp.getConfig().userDataStorageType== KConfig.StorageType.File) {
                DialogUtils(this).showInfoOnce("file-is-crap", "Try out the NoSQL-based storage",
                        "You're using a very old file-based storage for your data. This format is ancient and needs to be present wholly in-memory, which often causes OutOfMemory-related crashes. The 'UMN' NoSQL storage was designed to replace the file-based storage.\n\n" +
                                "Please try out the UMN storage: simply go to Settings / Expert Settings / Storage Type and select UMN. Your data will be copied to the UMN database.\n\n" +
                                "The 'File'-based storage will be removed in the near future. Please try out UMN and report any bugs found. " +
                                "All crashes will be automatically reported by Aedict.")
            }
        }

        val searchText = if (voiceRecognitionResult != null) {
            val t = voiceRecognitionResult!!.trim()
            voiceRecognitionResult = null
            log.info("Pre-filled omnibox with voice recognition result: ${t}")
            t
        } else {
            val prefillOmnisearch = config.getPrefillOmnisearch(notification)
            // The current omnibox text is passed in so the prefill strategy can work from what is
            // already typed.
            val prefilledText = prefillOmnisearch.getPrefillText(this, ui.getSearchText())
            // The prefill is still applied when the clipboard cannot be read; the user only gets a
            // toast asking to change the setting.
            if (prefillOmnisearch == PrefillOmnisearchEnum.Clipboard && !canAccessClipboard) {
                Toast.makeText(this, "On Android 10 and higher apps no longer can read clipboard. Please change Settings -> GUI Tuning -> Search -> Pre-fill Omnisearch ${if (notification) " Notif" else ""}to something else", Toast.LENGTH_LONG).show()
            }
            log.info("Notif=${notification}: Pre-filled omnibox with ${prefillOmnisearch}: ${prefilledText}")

            prefilledText
        }

        ui.omnibox.setText(searchText)
        // Puts the cursor at the end of the prefilled text.
        ui.omnibox.setSelection(searchText.length)

        timing.mark("liveSearch")
        liveSearch()

        timing.mark("register-listeners")
        // Paired with the removal in onPause, so each resume leaves exactly one watcher
        // registered.
        ui.omnibox.addTextChangedListener(omniboxChangeListener)

        // The search button is hidden in live mode, where search() would return without doing
        // anything anyway.
        ui.omnisearch.setVisibility(if (config.isLiveSearch) View.GONE else View.VISIBLE)
        ui.speechRecognition.setVisibility(if (config.isShowSpeechRecognitionMic && isSpeechRecognitionSupported()) View.VISIBLE else View.GONE)
        ui.kanjiPad.setVisibility(if (config.isMainActivityKanjiPad) View.VISIBLE else View.GONE)

        timing.mark("bottom-mode")
        if (config.isMoveOmnisearchToBottom) {
            // Assumes the activity has a support action bar; with the omnibox at the bottom the
            // bar is hidden.
            supportActionBar!!.hide()
        } else {
            supportActionBar!!.show()
        }

        timing.mark("omnisearch")

        ui.omnisearchSearchFilter.setVisibility(if (config.isMoveOmnisearchToBottom) View.VISIBLE else View.GONE)
        // This bottom-mode filter toggle, unlike the action_advanced menu item, does not rerun
        // liveSearch.
        ui.omnisearchSearchFilter.setOnClickListener {
            AedictApp.getConfig().flipAdvancedPanelVisible()
            ui.filterView.updateVisibility()
        }

        // Recent searches are offered as omnibox suggestions only when the omnibox is at the top;
        // bottom mode gets an empty list.
        val omniboxAdapter =
                ArrayAdapter(
                        this,
                        android.R.layout.simple_dropdown_item_1line,
                        if (config.isMoveOmnisearchToBottom)
                            emptyList<String>()
                        else
                            config.recentlySearched.toList()
                )
        ui.omnibox.setAdapter(omniboxAdapter)

        log.info("Resumed in ${timing.finish()}")
        // Set last, so a voice result delivered during onResume is still buffered rather than
        // written directly.
        resumed = true
    }

    override fun onPause() {
        super.onPause()

        resumed = false
        ui.omnibox.removeTextChangedListener(omniboxChangeListener)
        // Each pause records the current trimmed omnibox text in the recently-searched list.
        AedictApp.getConfig().addToRecentlySearched(getSearchText())
    }

    /**
     * Shows exactly one panel: live results when the text is non-blank and live search is on,
     * otherwise recently viewed if that list has entries, otherwise the intro. Example: blank text
     * with three recently viewed items shows only the recently viewed panel.
     */
    private fun updateFragmentsVisibility() {
        val empty = getSearchText().isBlank()

        val showLiveSearch = !empty && AedictApp.getConfig().isLiveSearch
        val showRecentlyViewed = !showLiveSearch && !AedictApp.getUserData().recentlyViewed.isEmpty()

        ui.intro.setVisibility(if (showLiveSearch || showRecentlyViewed) View.GONE else View.VISIBLE)
        ui.recentlyViewed.setVisibility(if (showRecentlyViewed) View.VISIBLE else View.GONE)
        ui.liveSearch.setVisibility(if (showLiveSearch) View.VISIBLE else View.GONE)

        // The FAB that opens the navigation drawer appears only with the omnibox at the bottom and
        // the FAB not hidden in settings.
        if (AedictApp.getConfig().isMoveOmnisearchToBottom && !AedictApp.getConfig().isHideNavMenuFAB) {
            ui.fab.setVisibility(View.VISIBLE)
            ui.fab.show()
        } else {
            ui.fab.setVisibility(View.GONE)
        }
    }

    private fun getSearchText(): String {
        return ui.getSearchText().trim()
    }

    /**
     * Used only outside live mode. A rejected query (null from getSearch) does nothing; otherwise
     * the text is saved as recent and as lastOmnisearch before ResultActivity opens.
     */
    private fun search() {
        if (AedictApp.getConfig().isLiveSearch)
            return

        getSearch()?.let {
            val searchText = getSearchText()
            AedictApp.getConfig().addToRecentlySearched(searchText)
            AedictApp.getConfig().lastOmnisearch = searchText
            ResultActivity.launch(this, it, true)
        }
    }

    /**
     * Returns null when LuceneSearchUtils rejects the text, which callers treat as "nothing to
     * search"; otherwise the config builds the query.
     */
    private fun getSearch(): ITermQuery? {
        val searchText = getSearchText()
        if (LuceneSearchUtils.containsInvalidCharsAndWhitespaceOnly(searchText, false)) {
            log.info("Text only contains invalid characters or spaces, rejecting to search for: '${searchText}'")
            return null
        }

        return AedictApp.getConfig().newQuery(searchText)
    }


    /**
     * Public and called on every text change while resumed. It does nothing unless live search is
     * enabled in the config.
     */
    fun liveSearch() {
        val config = AedictApp.getConfig()
        if (!config.isLiveSearch)
            return

        // Stored even when the query is rejected below, so lastOmnisearch always mirrors the
        // omnibox in live mode.
        config.lastOmnisearch = getSearchText()

        val search = getSearch()
        search?.let {
            // The caption is rebuilt only for a valid query; a null query leaves the previous
            // caption on screen.
            val caption = SpanStringBuilder(this)
            caption.append("Searching ").append(it.displayableQuery)
            it.deinflections?.let { d ->
                d.formatTo(caption)
            }

            ui.liveSearchCaption.setText(caption)
        }

        if (searchResultFragment == null) {
            searchResultFragment = ui.searchResultsView.listView as SearchResultView
        }

        // True for a null query and for every dictionary class except example sentences.
        val isCharLookup = search == null || search.dictionaryClass != DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES

        // A null query is still passed on, so the result view itself decides how to handle an
        // empty search.
        searchResultFragment!!.searchFor(search, isCharLookup, false)

        // Runs after every live search, because the text may have gone blank or become non-blank.
        updateFragmentsVisibility()
    }

    /**
     * While resumed, setText fires the text watcher and so a live search. Otherwise the text is
     * buffered for onResume, which covers results delivered before the activity resumes.
     */
    private fun setVoiceRecognitionResult(result: String) {
        if (resumed) {
            ui.omnibox.setText(result)
        } else {
            voiceRecognitionResult = result
        }
    }

    override fun onBackPressed() {
        // With the setting on, Back first empties a non-blank omnibox, which also triggers the
        // watcher and a live search; only a blank omnibox lets Back leave the screen.
        if (AedictApp.getConfig().clearOmnisearchOnBack && !getSearchText().isBlank()) {
            ui.omnibox.setText("")
            return
        }

        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SPEECH_RECOGNITION) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result is assumed to carry both the intent and the results list; a missing
                // one throws.
                val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!!
                if (results.isEmpty()) {
                    Snack.snack("The voice recognition engine failed to recognize anything")
                } else if (results.size == 1) {
                    setVoiceRecognitionResult(results[0])
                } else {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Possible matches")

                    // "Analyze all" is appended as the last entry. Example: for ["たべる", "食べる"] it
                    // sits at index 2, and choosing it joins the others into "たべる, 食べる" using
                    // joinToString's default ", " separator.
                    results.add("Analyze all")

                    builder.setItems(results.toTypedArray(), DialogInterface.OnClickListener { _, which ->
                        if (which < results.size - 1) {
                            setVoiceRecognitionResult(results[which])
                        } else {
                            setVoiceRecognitionResult(results.subList(0, results.size - 1).joinToString())
                        }
                    })
                    DialogUtils.killOnActivityDestroy(this, builder)
                }
            } else {
                // A cancelled or failed recognition is only logged; the omnibox is left unchanged.
                log.info("Recognition canceled? ${resultCode}")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
