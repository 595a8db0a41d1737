package sk.quabevan.aedict.dict.download

import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.jvm.JvmStatic
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryMetaList

/**
 * Aedict use case of filesystem - what's in which directory and on the URL.
 */
object DictionaryFS {
    /** Root directory where the dictionaries and the metadata are stored.  */
    @Volatile
    @JvmField
    var ROOT: File? = null

    /**
     * Lock to guard everything which needs an atomic write operations.
     */
    @JvmField
    val LOCK = Any()

    /** Hostname (and optionally ":port") of the server hosting dictionaries.  */
    @Volatile
    var REMOTE_HOST = "dictionaries.example"

    /** Which protocol to use when connecting to remote server. TLS or non-crypted.  */
    @Volatile
    var PROTOCOL = "https"

    /**
     * Name of the file holding the dictionary metadata list, both locally in [ROOT] and on the remote server.
     */
    val METADATA_FILENAME = "dictionary_metadata"

    private val log = LoggerFactory.getLogger(DictionaryFS::class.java)

    /**
     * Returns relative name of the dictionary zip file in the repository.
     *
     * @param id What dictionary to return
     */

    fun getRelativeDictionaryRepositoryZipName(id: DictionaryID): String {
        return "${id.clazz.name}/${id.subclass}.zip"
    }

    /**
     * Returns relative name to unpacked directory in UNPACKED repository
     *
     * @param id What dictionary to return
     */

    fun getRelativeDictionaryUnpackedDirName(id: DictionaryID): String {
        return id.clazz.name + "/" + id.subclass
    }

    @JvmStatic
    fun getRoot(): File {
        // The path is made absolute so callers get the same path whatever the working directory
        // is.
        return ROOT?.absoluteFile ?: throw IllegalStateException("Invalid state: ROOT not set")
    }

    private val remoteUrl: String
        get() = "$PROTOCOL://$REMOTE_HOST/aedict3/dictionaries"

    private val remoteUrlCommercial: String
        get() = "$PROTOCOL://$REMOTE_HOST/aedict3/dict_commercial"

    /**
     * Get list of available free dictionaries plus the allowed commercial ones. See also [downloadAllMetaIncludingCommercial].
     *
     *
     * Downloads the FULL list, then applies [DictionaryMetaList.removeDisallowedCommercialDicts]
     */

    @JvmStatic
    fun downloadMeta(allowedCommercialDictionaries: Set<DictionaryID>): DictionaryMetaList {
        return downloadAllMetaIncludingCommercial().removeDisallowedCommercialDicts(allowedCommercialDictionaries)
    }

    /**
     * Get list of available non-commercial AND commercial dictionaries.
     *
     *
     * Will download FULL list, see also [DictionaryMetaList.removeDisallowedCommercialDicts]
     */

    fun downloadAllMetaIncludingCommercial(): DictionaryMetaList {
        // Commercial entries are applied onto the free list, so they come last.
        return downloadMeta(false).setAll(downloadMeta(true))
    }

    /**
     * Download meta list from remote server.
     *
     *
     * Will download FULL list, see also [DictionaryMetaList.removeDisallowedCommercialDicts]
     *
     * @param commercial
     * - if false will load the list of all free dicts
     * - if true will load list of all commercial dicts
     */
    private fun downloadMeta(commercial: Boolean): DictionaryMetaList {
        val url = getRemoteMetaFilename(commercial)
        log.debug("Downloading meta from $url")

        try {
            // The stream is handed to readFromStream, which decides when it is closed.
            return DictionaryMetaList.readFromStream(url.openStream())
        } catch (e: Throwable) {
            // I/O errors pass through as they are; anything else (e.g. unparsable content) gets a hint
            if (e !is IOException) {
                throw RuntimeException(
                        "Sometimes this can be caused by blocked Internet access. You may need to sign in to your WiFi network. Cause: " + e.message,
                        e)
            }
            throw e
        }

    }

    private fun getRemoteMetaFilename(commercial: Boolean): URL {
        // Free and commercial dictionaries sit under separate remote directories, but both hold
        // the metadata list under the same file name.
        return URL((if (commercial) remoteUrlCommercial else remoteUrl) + "/" + METADATA_FILENAME)
    }

    @JvmStatic
    fun getLocalMetaFilename(): File {
        return File(getRoot(), METADATA_FILENAME)
    }

    /**
     * Load cached local meta info about downloaded dictionaries.
     *
     * @return Loaded instance of local MetaList.
     */

    @JvmStatic
    fun loadLocalMeta(): DictionaryMetaList {
        // Reading under LOCK keeps this from seeing a metadata file halfway through a write done
        // under the same lock.
        synchronized(LOCK) {
            val localMetaFilename = getLocalMetaFilename()
            if (localMetaFilename.exists()) {
                // A zero-length file is treated as having no metadata instead of being parsed.
                if (localMetaFilename.length() == 0L) {
                    // a zero-sized file can't be parsed; treat it as no metadata
                    log.error("Meta file $localMetaFilename exists but is zero-sized!")
                    // An empty list is returned here rather than an exception, so callers treat
                    // this case like a missing file.
                    return DictionaryMetaList.EMPTY
                }
                log.debug("Local meta file $localMetaFilename exists and is ${localMetaFilename.length()} " + "bytes long, reading.")
                return DictionaryMetaList.readFromFile(localMetaFilename)
            } else {
                log.debug("Local meta file $localMetaFilename does not exist.")
                return DictionaryMetaList.EMPTY
            }
        }
    }

    /** Where is the unpacked local dict.  */

    @JvmStatic
    fun getLocalDir(id: DictionaryID): File {
        // The local unpacked layout mirrors the repository layout, clazz name then subclass,
        // without the .zip suffix.
        return File(getRoot(), getRelativeDictionaryUnpackedDirName(id))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Both lists are fetched unfiltered here, so commercial entries are printed whatever the
        // allowed set is.
        val metaList = downloadMeta(false)
        println("Free Dictionaries: " + metaList.dictionaries.size)
        for (meta in metaList.dictionaries)
            println(meta)

        val metaListCommercial = downloadMeta(true)
        println("Commercial Dictionaries: " + metaListCommercial.dictionaries.size)
        for (meta in metaListCommercial.dictionaries)
            println(meta)
    }

    @JvmStatic
    fun getRemoteURL(meta: DictionaryMeta): URL {
        // The commercial flag on the meta picks which remote directory the zip is fetched from.
        return URL((if (meta.commercial) remoteUrlCommercial else remoteUrl) + "/" + getRelativeDictionaryRepositoryZipName(meta.id))
    }
}
