/*
 * Shows a checkable list of the dictionaries listed remotely, each marked as up to date,
 * upgradable or downloadable by comparing it with the local metadata.
 * MyLoader.loadItemsInBackground downloads the remote listing, reads the local metadata, builds
 * and sorts one Tag per remote dictionary, and returns the items together with their tags keyed by
 * position. show then passes each item and its tag to a DictionaryItemView. In the multi-select
 * action mode the checked dictionaries are deleted locally and the list reloads. A click starts a
 * download, and getUpgradables reads the tags of the loaded data.
 */
package sk.quabevan.aedict3.dict.download

import android.content.Context
import android.view.View
import android.widget.Checkable
import java.io.IOException
import java.text.DateFormat
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.formatHumanReadableFileSize
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.list.ActionModes
import sk.quabevan.aedict3.util.android.list.CheckableListView
import sk.quabevan.aedict3.util.android.snack
import sk.quabevan.android.DirUtils

class DictionaryListView(ctx: Context) : CheckableListView<DictionaryMeta, DictionaryListView.Tag>(ctx) {
	companion object {
		private val log = LoggerFactory.getLogger(DictionaryListView::class.java)
	}

	class Tag(val dictionaryMeta: DictionaryMeta, val caption: String, val status: Status) {
		enum class Status(val color: Int) {
			/**
			 * The hex literals exceed Int range and are Long, so toInt wraps each one to the
			 * signed ARGB Int that View colors expect.
			 */
			UpToDate(0xFF66BB6A.toInt()),
			Upgradable(0xFFFFF176.toInt()),
			Downloadable(0xFF7986CB.toInt())
		}
		val isUpgradable: Boolean
			get() = status == Status.Upgradable
	}

	init {
		val actionMode = ActionModes(this)
					.selectAll()
					.deleteSelected(object : ActionModes.OnDelete {
						// Each checked item counts 1 if it is in the local metadata and 0
						// otherwise. The sum is the number reported in the snack.
						override fun delete(checked: List<Int>) {
							try {
								var localMeta = DictionaryFS.loadLocalMeta()

								val deleted = checkedItems.map { dictMeta ->
									if (localMeta.contains(dictMeta.id)) {
										localMeta = localMeta.markDeleted(dictMeta.id)
										// The metadata file is rewritten after each deletion,
										// before that dictionary's directory is removed. An
										// IOException partway through therefore leaves the earlier
										// deletions recorded on disk.
										Writables.write(localMeta, DictionaryFS.getLocalMetaFilename(), false)
										DirUtils.deleteRecursively(DictionaryFS.getLocalDir(dictMeta.id))
										1
									} else {
										0
									}
								}.sum()
								snack("$deleted dictionaries deleted")
								refresh()
							} catch(e: IOException) {
								log.error("Failed to delete dictionary", e)
								DialogUtils(activity).showErrorDialog("Failed to delete dictionary: $e")
							}
						}
					}).create()
		enableMultiSelect(actionMode)
	}

	override fun newLoader(): LoaderEx.LoaderImpl<DictionaryMeta, Tag> =
					MyLoader(AedictApp.getConfig().downloadDictSortBy)


	private class MyLoader(private val sortBy: DictionaryDownloadActivity.SortBy) : LoaderEx.LoaderImpl<DictionaryMeta, Tag> {

		override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<DictionaryMeta, Tag> {
			val sizeLimit = DownloaderService.downloadAllowedCommercialDicts()
			val remoteMeta = DictionaryFS.downloadMeta(sizeLimit)
			val localMeta = DictionaryFS.loadLocalMeta()
			val upgradable = localMeta.getUpgradable(remoteMeta)
			val tags: MutableList<Tag> = ArrayList()
			val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

			var numNewDictionaries = 0
			var numUpgradedDictionaries = 0
			val localMap = localMeta.toMap()
			remoteMeta.dictionaries.forEach { dictRef ->
				val localRef = localMap[dictRef.id]
				val dictCaption: String
				val dictStatus: Tag.Status
				// The upgradable check comes first, and localRef!! assumes every upgradable
				// dictionary also exists locally. Next, a dictionary with no local entry is
				// downloadable. A dictionary that is local but not upgradable is up to date.
				if (upgradable.contains(dictRef)) {
					dictCaption = "Upgradable from ${dateFormat.format(localRef!!.sourceIndexedAt)} to ${dateFormat.format(dictRef.sourceIndexedAt)} " +
								"(size ${dictRef.indexFilesSize.formatHumanReadableFileSize()})"
					numUpgradedDictionaries++
					dictStatus = Tag.Status.Upgradable
				} else if (localRef == null) {
					dictCaption = "Downloadable (${dateFormat.format(dictRef.sourceIndexedAt)}, size ${dictRef.indexFilesSize.formatHumanReadableFileSize()})"
					numNewDictionaries++
					dictStatus = Tag.Status.Downloadable
				} else {
					dictCaption = "Up to date (created ${dateFormat.format(dictRef.sourceIndexedAt)}, size ${dictRef.indexFilesSize.formatHumanReadableFileSize()})"
					dictStatus = Tag.Status.UpToDate
				}
				tags.add(Tag(dictRef, dictCaption, dictStatus))
			}

			// sortBy serves as the Comparator<Tag>, so the row order follows the configured sort
			// option.
			Collections.sort(tags, sortBy)

			log.info("Loaded new dictionary definitions: remote ${remoteMeta.dictionaries.size} local ${localMeta.dictionaries.size} new=$numNewDictionaries upgradable=$numUpgradedDictionaries")

			val indexes: MutableList<DictionaryMeta> = ArrayList()
			val map: MutableMap<Int, Tag> = LinkedHashMap()
			// Position i holds the same entry in both collections. For example, the third sorted
			// tag gives indexes[2] and is stored under key 2, which is how getTag(i) finds it
			// later.
			for (i in tags.indices) {
				indexes.add(tags[i].dictionaryMeta)
				map[i] = tags[i]
			}
			return LoaderEx.LoadableItems(indexes, map)
		}

		override fun toString() = "DownloadActivity.MyLoader(sortBy=$sortBy)"
	}

	override fun createListItemView(position: Int): Checkable = DictionaryItemView(context)

	override fun show(ref: DictionaryMeta, tag: Tag?, listItemView: View, position: Int) {
		(listItemView as DictionaryItemView).show(ref, tag!!)
	}

	override fun onEntryRefClick(item: DictionaryMeta, itemIndex: Int, tag: Tag?) {
		AedictApp.getDownloader().download(item.id, true)
	}

	fun refresh() {
		// Restarting the loader repeats the whole load, including downloading the remote listing
		// again.
		restartLoader()
	}

	override fun handleLoaderError(error: Throwable) {
		DialogUtils(activity).showErrorDialog("Failed to download remote dictionary listing: ${error.message}")
	}

	/**
	 * Collects the ids of rows whose status is Upgradable. Returns an empty set while no data has
	 * been loaded.
	 */
	fun getUpgradables(): Set<DictionaryMeta.DictionaryID> {
		val data = data
		val upgradables: MutableSet<DictionaryMeta.DictionaryID> = HashSet()
		if (data != null) {
			for (i in 0 until data.items.size) {
				val tag = data.getTag(i)!!
				if (tag.isUpgradable) {
					upgradables.add(tag.dictionaryMeta.id)
				}
			}
		}
		return upgradables
	}
}
