package unnamed

import expo.modules.filesystem.DownloadTaskOptions
import expo.modules.filesystem.FileSystemDirectory
import expo.modules.filesystem.FileSystemDownloadTask
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemFileHandle
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.FileSystemUploadTask
import expo.modules.filesystem.RelocationOptions
import expo.modules.filesystem.UploadTaskOptions
import expo.modules.filesystem.UploadType
import java.net.URI
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * File deletion, clearing and task work run on Dispatchers.IO, so callers may suspend here from
 * any thread.
 */
suspend fun deleteFile(file: FileSystemFile): Any? {
  return withContext(Dispatchers.IO, qa1(file, null, 0))
}

suspend fun renameFileTo(file: FileSystemFile, name: String): Any? {
  return withContext(Dispatchers.IO, li(file, name, null, 4))
}

/**
 * A null options argument falls back to a default RelocationOptions; move and copy never receive
 * null.
 */
suspend fun moveFileTo(source: FileSystemFile, destination: FileSystemPath, options: RelocationOptions?) {
  source.S(destination, options ?: RelocationOptions())
}

suspend fun moveDirectoryTo(source: FileSystemDirectory, destination: FileSystemPath, options: RelocationOptions?) {
  source.S(destination, options ?: RelocationOptions())
}

suspend fun copyFileTo(source: FileSystemFile, destination: FileSystemPath, options: RelocationOptions?) {
  source.X(destination, options ?: RelocationOptions())
}

suspend fun copyDirectoryTo(source: FileSystemDirectory, destination: FileSystemPath, options: RelocationOptions?) {
  source.X(destination, options ?: RelocationOptions())
}

suspend fun clearFileContents(file: FileSystemFile): Any? {
  return withContext(Dispatchers.IO, qa1(file, null, 1))
}

suspend fun truncateFileHandle(handle: FileSystemFileHandle, length: Long): Any? {
  return withContext(Dispatchers.IO, gd0(handle, length, null, 1))
}

suspend fun writeBytesToHandle(handle: FileSystemFileHandle, bytes: ByteArray) {
  withContext(Dispatchers.IO, li(handle, bytes, null, 5))
}

suspend fun runFileTask(file: FileSystemFile): Any? {
  return withContext(Dispatchers.IO, qa1(file, null, 2))
}

suspend fun uploadFile(
  task: FileSystemUploadTask,
  url: String,
  file: FileSystemFile,
  options: UploadTaskOptions
): Any? {
  file.Z(a91.READ)
  task.q = false
  val fileEntry = file.U()
  if (!fileEntry.exists()) {
    // A missing file fails before any request body or call is built.
    throw a22("File does not exist", 24)
  }

  val body = when (options.uploadType) {
    UploadType.BINARY_CONTENT -> {
      val source = ie0(fileEntry, null)
      ie0(source, kb1(task, 1))
    }
    UploadType.MULTIPART -> {
      // A fresh random boundary is made for each upload, so two requests never share one.
      val boundary = aq1.t(UUID.randomUUID().toString())
      val type = hz2.f
      if (type.b != "multipart") {
        c63.o("multipart != ", type)
        return null
      }

      val parts = ArrayList<Any?>()
      options.parameters?.forEach { (key, value) ->
        val partBody = l14.b(value, null)
        parts.add(n55.z(key, null, partBody))
      }

      val fileName = fileEntry.fileName ?: "upload"
      val mimeType = options.mimeType
        ?: fileEntry.type
        ?: URLConnection.guessContentTypeFromName(fileName)
        ?: "application/octet-stream"

      val fileBody = ie0(fileEntry, mimeType)
      // The form field name defaults to the file name when none is given.
      val name = options.fieldName ?: fileName
      parts.add(n55.z(name, fileName, fileBody))

      if (parts.isEmpty()) {
        eq4.h("Multipart body must have at least one part.")
        return null
      }

      val multipart = hz2(boundary, type, h55.w(parts))
      ie0(multipart, kb1(task, 0))
    }
  }

  val builder = vk0(4).apply { p(url) }
  options.headers?.forEach { (key, value) -> builder.a(key, value) }
  builder.i(options.httpMethod, body)
  val request = builder.b()

  return suspendCancellableCoroutine<Any?> { cont ->
    val cancelled = AtomicBoolean(false)
    val call = lw3(FileSystemUploadTask.t, request, false)
    // The call is stored on the task before it is started, so the task already holds it once the
    // upload runs.
    task.p = call
    call.e(eh0(task, cancelled, cont, 27))

    cont.invokeOnCancellation(l(14, task))
  }
}

suspend fun downloadFileWithRange(
  task: FileSystemDownloadTask,
  uri: URI,
  path: FileSystemPath,
  rangeStart: String,
  options: DownloadTaskOptions?
): Any? {
  path.Z(a91.WRITE)
  task.q = false
  task.r = false
  // A non-numeric rangeStart fails here, before any request is sent.
  val rangeStartBytes = try {
    java.lang.Long.parseLong(rangeStart)
  } catch (e: NumberFormatException) {
    throw t71(29)
  }
  // Record the resume offset; downloadFile sets it to 0 for a full download.
  task.t = rangeStartBytes
  val fileSystemFile = x03.Z(path, uri)
  task.s = fileSystemFile

  val builder = vk0(4).apply { p(uri.toString()) }
  // Resume the transfer from the already downloaded byte offset.
  builder.a("Range", "bytes=$rangeStartBytes-")
  options?.headers?.forEach { (key, value) -> builder.a(key, value) }
  val request = builder.b()
  // The flag true and the offset tell the transfer it is resuming; downloadFile passes false and
  // 0.
  return withContext(Dispatchers.IO, y91(task, request, fileSystemFile, true, rangeStartBytes, null))
}

suspend fun downloadFile(
  task: FileSystemDownloadTask,
  uri: URI,
  path: FileSystemPath,
  options: DownloadTaskOptions?
): Any? {
  path.Z(a91.WRITE)
  task.q = false
  task.r = false
  task.t = 0L
  val fileSystemFile = x03.Z(path, uri)
  task.s = fileSystemFile

  val builder = vk0(4).apply { p(uri.toString()) }
  options?.headers?.forEach { (key, value) -> builder.a(key, value) }
  val request = builder.b()
  return withContext(Dispatchers.IO, y91(task, request, fileSystemFile, false, 0L, null))
}
