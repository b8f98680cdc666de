/*
 * Wraps files and directories by URI: a path can check access, move itself or copy into a
 * destination, and a move rewrites its uri so the object follows the file. Files add a name, a
 * content type and an existence check, and a handle opens a read-write channel at construction.
 * Plain option and task classes carry upload and download settings and progress, and every upload
 * task shares one HTTP client.
 */
package expo.modules.filesystem

import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.internal.connection.RealCall
import unnamed.Permission
import unnamed.a22

open class FileSystemPath(var uri: URI) {
  val file: File get() = File(uri)

  fun check(permission: Permission) {
    // The closest existing part of the path decides.
    var part = file.absoluteFile
    while (!part.exists()) part = part.parentFile
    // Any permission other than READ is checked as write access.
    if (!(if (permission == Permission.READ) part.canRead() else part.canWrite())) throw a22("No $permission permission for $uri", 0)
  }

  fun move(destination: FileSystemPath, options: RelocationOptions) {
    val target = placeIn(destination)
    Files.move(file.toPath(), target.toPath())
    // Set only after Files.move returns, so a move that throws leaves the old uri in place.
    uri = target.toURI()
  }

  fun copy(destination: FileSystemPath, options: RelocationOptions) = file.copyRecursively(placeIn(destination))

  /**
   * Example: moving a.txt onto the existing directory s gives s/a.txt, while moving onto a missing
   * path m gives m itself.
   */
  private fun placeIn(destination: FileSystemPath) =
    if (destination.file.isDirectory) File(destination.file, file.name) else destination.file
}

class FileSystemFile(uri: URI) : FileSystemPath(uri) {
  // The file is its own upload entry.
  fun U() = this
  val fileName get() = file.name
  val type get() = Files.probeContentType(file.toPath())
  fun exists() = file.isFile
}

class FileSystemDirectory(uri: URI) : FileSystemPath(uri)

class FileSystemFileHandle(file: FileSystemFile) {
  val channel = RandomAccessFile(file.file, "rw").channel
}

class RelocationOptions

enum class UploadType { BINARY_CONTENT, MULTIPART }

class UploadTaskOptions(
  val uploadType: UploadType = UploadType.BINARY_CONTENT, val httpMethod: String = "POST",
  val headers: Map<String, String>? = null, val parameters: Map<String, String>? = null,
  val fieldName: String? = null, val mimeType: String? = null
)

class FileSystemUploadTask {
  var isCancelled = false
  var call: RealCall? = null
  var bytesSent = 0L
  var totalBytes = 0L

  companion object { val client = OkHttpClient() }
}

class DownloadTaskOptions(val headers: Map<String, String>? = null)

class FileSystemDownloadTask {
  var q = false
  var r = false
  var bytesWritten = 0L
  var file: FileSystemFile? = null
}
