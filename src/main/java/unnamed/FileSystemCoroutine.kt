/*
 * Suspending helpers for a file system module run blocking file work on Dispatchers.IO through
 * small suspend-lambda classes, some of which pick their action by a case index, and carry out
 * HTTP uploads and downloads with OkHttp. An upload builds an UploadBody that reports progress
 * into the task, then enqueues an OkHttp call. UploadCallback resumes the suspended coroutine, and
 * CancelUpload marks the task cancelled and cancels its call. A download resolves its target file
 * through x03.Z, stores it on the task, then streams the response into that file, appending only
 * for a resumed ranged response.
 */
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
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.URLConnection
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.connection.RealCall
import okhttp3.internal.toImmutableList
import okio.Buffer
import okio.BufferedSink
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ForwardingSink
import okio.buffer
import okio.source

/**
 * Case 0 of qa1 deletes the underlying java.io.File recursively, so a directory goes with its
 * contents; the result is null.
 */
suspend fun deleteFile(file: FileSystemFile): Any? {
  return withContext(Dispatchers.IO, qa1(file, null, 0))
}

/**
 * Case 4 of li moves the file to a sibling named name inside the same parent directory, using
 * default RelocationOptions.
 */
suspend fun renameFileTo(file: FileSystemFile, name: String): Any? {
  return withContext(Dispatchers.IO, li(file, name, null, 4))
}

/**
 * Unlike its neighbours, this does not switch to Dispatchers.IO; a null options falls back to
 * default RelocationOptions, as in the three functions below.
 */
suspend fun moveFileTo(source: FileSystemFile, destination: FileSystemPath, options: RelocationOptions?) {
  source.move(destination, options ?: RelocationOptions())
}

suspend fun moveDirectoryTo(source: FileSystemDirectory, destination: FileSystemPath, options: RelocationOptions?) {
  source.move(destination, options ?: RelocationOptions())
}

suspend fun copyFileTo(source: FileSystemFile, destination: FileSystemPath, options: RelocationOptions?) {
  source.copy(destination, options ?: RelocationOptions())
}

suspend fun copyDirectoryTo(source: FileSystemDirectory, destination: FileSystemPath, options: RelocationOptions?) {
  source.copy(destination, options ?: RelocationOptions())
}

/**
 * Case 1 of qa1 overwrites the file with an empty byte array, so the file stays but its length
 * becomes zero.
 */
suspend fun clearFileContents(file: FileSystemFile): Any? {
  return withContext(Dispatchers.IO, qa1(file, null, 1))
}

/**
 * FileChannel.truncate leaves the file unchanged when length is not smaller than its current size
 * and throws for a negative length.
 */
suspend fun truncateFileHandle(handle: FileSystemFileHandle, length: Long): Any? {
  return withContext(Dispatchers.IO, gd0(handle, length, null, 1))
}

/**
 * Any li case other than 4 writes the bytes at the channel's current position.
 */
suspend fun writeBytesToHandle(handle: FileSystemFileHandle, bytes: ByteArray) {
  withContext(Dispatchers.IO, li(handle, bytes, null, 5))
}

/**
 * Case 2 of qa1 calls Files.createFile, which fails if the file already exists.
 */
suspend fun runFileTask(file: FileSystemFile): Any? {
  return withContext(Dispatchers.IO, qa1(file, null, 2))
}

suspend fun uploadFile(
  task: FileSystemUploadTask,
  url: String,
  file: FileSystemFile,
  options: UploadTaskOptions
): Any? {
  file.check(Permission.READ)
  // Resetting the flag matters because UploadCallback.onFailure resolves with null instead of the
  // error while it is set.
  task.isCancelled = false
  val fileEntry = file.U()
  if (!fileEntry.exists()) {
    throw a22("File does not exist", 24)
  }

  // Binary uploads stream the file itself; multipart uploads send form fields followed by one file
  // part.
  val body = when (options.uploadType) {
    UploadType.BINARY_CONTENT -> UploadBody(UploadBody(fileEntry, null), Progress(task, 1))
    UploadType.MULTIPART -> {
      // A random UUID serves as the multipart boundary, so field contents are unlikely to collide
      // with it.
      val boundary = UUID.randomUUID().toString().encodeUtf8()
      val type = MultipartBody.FORM
      if (type.type != "multipart") {
        c63.o("multipart != ", type)
        return null
      }

      val parts = ArrayList<MultipartBody.Part>()
      options.parameters?.forEach { (key, value) ->
        parts.add(MultipartBody.Part.createFormData(key, null, value.toRequestBody(null)))
      }

      val fileName = fileEntry.fileName ?: "upload"
      // Mime type precedence: explicit option, then the file's own type, then a guess from the
      // name, then a generic binary type; "photo.jpg" with neither of the first two set becomes
      // "image/jpeg".
      val mimeType = options.mimeType
        ?: fileEntry.type
        ?: URLConnection.guessContentTypeFromName(fileName)
        ?: "application/octet-stream"

      // The form field name defaults to the file name when no fieldName is given.
      val name = options.fieldName ?: fileName
      parts.add(MultipartBody.Part.createFormData(name, fileName, UploadBody(fileEntry, mimeType)))

      if (parts.isEmpty()) {
        error("Multipart body must have at least one part.")
        return null
      }

      // Progress wraps the whole multipart body, so reported byte counts include boundaries and
      // form fields, not just the file.
      UploadBody(multipartBody(boundary, type, parts.toImmutableList()), Progress(task, 0))
    }
  }

  val builder = Request.Builder().apply { url(url) }
  options.headers?.forEach { (key, value) -> builder.addHeader(key, value) }
  // OkHttp's builder rejects a body for methods such as GET, so httpMethod must allow one.
  builder.method(options.httpMethod, body)
  val request = builder.build()

  return suspendCancellableCoroutine<Any?> { cont ->
    val cancelled = AtomicBoolean(false)
    // The call is stored on the task before enqueueing so CancelUpload can reach it once
    // cancellation is registered.
    val call = RealCall(FileSystemUploadTask.client, request, false)
    task.call = call
    call.enqueue(UploadCallback(task, cancelled, cont, 27))

    // Coroutine cancellation sets isCancelled and cancels the call, which then fails in onFailure.
    cont.invokeOnCancellation(CancelUpload(14, task))
  }
}

suspend fun downloadFileWithRange(
  task: FileSystemDownloadTask,
  uri: URI,
  path: FileSystemPath,
  rangeStart: String,
  options: DownloadTaskOptions?
): Any? {
  path.check(Permission.WRITE)
  task.q = false
  task.r = false
  // A non-numeric start such as "12a" is turned into t71 rather than surfacing
  // NumberFormatException.
  val rangeStartBytes = try {
    java.lang.Long.parseLong(rangeStart)
  } catch (e: NumberFormatException) {
    throw t71(29)
  }
  // Presetting bytesWritten to the offset makes progress count the bytes already on disk.
  task.bytesWritten = rangeStartBytes
  val fileSystemFile = x03.Z(path, uri)
  task.file = fileSystemFile

  val builder = Request.Builder().apply { url(uri.toString()) }
  // Resume the transfer from the already downloaded byte offset.
  builder.addHeader("Range", "bytes=$rangeStartBytes-")
  options?.headers?.forEach { (key, value) -> builder.addHeader(key, value) }
  val request = builder.build()
  // resume is true here, so Download may append to the existing file.
  return withContext(Dispatchers.IO, Download(task, request, fileSystemFile, true, rangeStartBytes, null))
}

suspend fun downloadFile(
  task: FileSystemDownloadTask,
  uri: URI,
  path: FileSystemPath,
  options: DownloadTaskOptions?
): Any? {
  path.check(Permission.WRITE)
  task.q = false
  task.r = false
  // A fresh download counts from zero and always overwrites the target.
  task.bytesWritten = 0L
  val fileSystemFile = x03.Z(path, uri)
  task.file = fileSystemFile

  val builder = Request.Builder().apply { url(uri.toString()) }
  options?.headers?.forEach { (key, value) -> builder.addHeader(key, value) }
  val request = builder.build()
  return withContext(Dispatchers.IO, Download(task, request, fileSystemFile, false, 0L, null))
}

enum class Permission { READ, WRITE }

class a22(message: String, val code: Int) : Exception(message)

class t71(code: Int) : IllegalArgumentException("The range start is not a number")

/**
 * The IO work for qa1 is chosen by caseIndex: 0 deletes, 1 empties, any other value creates the
 * file.
 */
class qa1(val file: FileSystemFile, continuation: Continuation<*>?, val caseIndex: Int) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    when (caseIndex) {
      0 -> file.file.deleteRecursively()
      1 -> file.file.writeBytes(ByteArray(0))
      else -> Files.createFile(file.file.toPath())
    }
    return null
  }
}

/**
 * Case 4 treats target as a file and value as a new name; every other case treats them as a handle
 * and bytes to write.
 */
class li(val target: Any, val value: Any, continuation: Continuation<*>?, val caseIndex: Int) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    if (caseIndex == 4) {
      val file = target as FileSystemFile
      file.move(FileSystemPath(File(file.file.parentFile, value as String).toURI()), RelocationOptions())
    } else {
      (target as FileSystemFileHandle).channel.write(ByteBuffer.wrap(value as ByteArray))
    }
    return null
  }
}

/**
 * caseIndex is accepted but not used; only truncation is performed.
 */
class gd0(val handle: FileSystemFileHandle, val length: Long, continuation: Continuation<*>?, caseIndex: Int) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    handle.channel.truncate(length)
    return null
  }
}

object x03 {
  /**
   * For a directory path the file name is the URI path's last segment, so directory /d with URI
   * path /files/a.bin gives /d/a.bin; otherwise the path itself is the target.
   */
  fun Z(path: FileSystemPath, uri: URI) =
    FileSystemFile(if (path.file.isDirectory) File(path.file, uri.path.substringAfterLast('/')).toURI() else path.uri)
}

class Download(
  val task: FileSystemDownloadTask, val request: Request, val file: FileSystemFile,
  val resume: Boolean, val offset: Long, continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    RealCall(FileSystemUploadTask.client, request, false).execute().use { response ->
      if (!response.isSuccessful) throw a22("Download failed with status ${response.code}", response.code)
      // Only a 206 Partial Content reply to a resumed request is appended; a 200 carries the whole
      // file, so it overwrites instead.
      val append = resume && response.code == 206
      val received = FileOutputStream(file.file, append).use { response.body!!.byteStream().copyTo(it) }
      // With offset 1000 and 500 bytes received on a 206, bytesWritten becomes 1500; on a 200 it
      // is 500.
      task.bytesWritten = if (append) offset + received else received
    }
    return file.uri.toString()
  }
}

class UploadCallback(
  val task: FileSystemUploadTask, val cancelled: AtomicBoolean, val cont: CancellableContinuation<Any?>, caseIndex: Int
) : Callback {
  /**
   * compareAndSet lets only the first of onFailure or onResponse resume the continuation, so it is
   * never resumed twice.
   */
  override fun onFailure(call: Call, e: IOException) {
    if (cancelled.compareAndSet(false, true)) cont.resumeWith(if (task.isCancelled) Result.success(null) else Result.failure(e))
  }

  override fun onResponse(call: Call, response: Response) {
    val result = response.use {
      // The body is read fully into a string inside use, which closes the response before the
      // result map is returned.
      mapOf("status" to it.code, "headers" to it.headers.toMultimap(), "body" to it.body?.string())
    }
    if (cancelled.compareAndSet(false, true)) cont.resumeWith(Result.success(result))
  }
}

/**
 * caseIndex is ignored; every invocation flags the task cancelled and cancels its call if one is
 * set.
 */
class CancelUpload(caseIndex: Int, val task: FileSystemUploadTask) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    task.run { isCancelled = true; call?.cancel() }
  }
}

/**
 * caseIndex is ignored; the listener only records the latest sent and total byte counts on the
 * task.
 */
class Progress(val task: FileSystemUploadTask, caseIndex: Int) : (Long, Long) -> Unit {
  override fun invoke(sent: Long, total: Long) {
    task.bytesSent = sent
    task.totalBytes = total
  }
}

// A file and its mime type, or a body and its Progress listener.
class UploadBody(val a: Any, val b: Any?) : RequestBody() {
  /**
   * When a wraps another body, type and length come from it; otherwise a is a file and b its
   * optional mime type string.
   */
  override fun contentType() = if (a is RequestBody) a.contentType() else (b as String?)?.toMediaTypeOrNull()
  override fun contentLength() = if (a is RequestBody) a.contentLength() else (a as FileSystemFile).file.length()

  override fun writeTo(sink: BufferedSink) {
    // A plain file is copied straight into the sink with no progress reporting.
    if (a !is RequestBody) {
      (a as FileSystemFile).file.source().use { sink.writeAll(it) }
      return
    }
    val total = contentLength()
    // Each chunk passing through this sink adds to the running count and reports it against the
    // total length.
    val counting = object : ForwardingSink(sink) {
      var written = 0L
      override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        written += byteCount
        (b as Progress)(written, total)
      }
    }.buffer()
    a.writeTo(counting)
    // The buffered wrapper holds bytes until flushed, so without this the tail would never reach
    // the sink or the final progress report.
    counting.flush()
  }
}

/**
 * Always throws IllegalArgumentException with the value appended to the message, so its Nothing
 * return ends the caller's branch.
 */
object c63 { fun o(message: String, value: Any?): Nothing = throw IllegalArgumentException(message + value) }

// MultipartBody's constructor is internal to OkHttp.
fun multipartBody(boundary: ByteString, type: MediaType, parts: List<MultipartBody.Part>) =
  MultipartBody.Builder(boundary.utf8()).setType(type).apply { parts.forEach { addPart(it) } }.build()
