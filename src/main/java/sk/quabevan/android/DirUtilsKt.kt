/*
 * Extension functions on File that forward to DirUtils helpers; the first three declare
 * IOException, while rmrfq declares none.
 */
package sk.quabevan.android

import java.io.File
import java.io.IOException

@Throws(IOException::class)
fun File.mkdirp(): Unit = DirUtils.mkdirs(this)  // mkdir -p
@Throws(IOException::class)
fun File.rmf(): Unit = DirUtils.deleteNonRec(this) // rm
@Throws(IOException::class)
fun File.rmrf(): Unit = DirUtils.deleteRecursively(this) // rm -rf
fun File.rmrfq(): Unit = DirUtils.deleteRecursivelyQuietly(this) // rm -rf
