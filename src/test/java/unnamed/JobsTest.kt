/*
 * Exercises the collector, focus dispatch, file operations and HTTP transfers against a temp
 * directory and a MockWebServer, checking several outcomes per assertEquals through lists.
 */
package unnamed

import expo.modules.filesystem.FileSystemDirectory
import expo.modules.filesystem.FileSystemDownloadTask
import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemFileHandle
import expo.modules.filesystem.FileSystemUploadTask
import expo.modules.filesystem.UploadTaskOptions
import expo.modules.filesystem.UploadType
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test

class JobsTest {
  val dir = createTempDirectory().toFile()
  val server = MockWebServer()
  val uri = server.url("/d").toUri()
  fun at(name: String) = FileSystemFile(File(dir, name).toURI())
  suspend fun failure(block: suspend () -> Any?) = runCatching { block() }.exceptionOrNull()

  @Test fun collectorForwardsRethrowsAndReports() = runBlocking {
    var got: Any? = null
    val error = Exception()
    val collector = DataStoreCollector(0, FlowCollector<Any?> { got = it })
    collector.emit(Data(5))
    // With 0 the collector forwards Data values, rethrows the very error held in Failed, and
    // rejects Initial with IllegalStateException.
    assertEquals(listOf(5, error, true), listOf(got, failure { collector.emit(Failed(error)) }, failure { collector.emit(Initial) } is IllegalStateException))
  }

  @Test fun collectorReadsAgainOnceRead() = runBlocking {
    val store = DataStore { 7 }
    // With 1, emitting while the store is Initial leaves it unread; once the state is Final, the
    // next emit runs read and stores Data(7).
    DataStoreCollector(1, store).emit(null)
    assertEquals(Initial, store.state.value)
    store.state.value = Final
    DataStoreCollector(1, store).emit(null)
    assertEquals(7, (store.state.value as Data).value)
  }

  @Test fun collectorKeepsFirstValueAndStops() = runBlocking {
    val holder = Ref.ObjectRef<Any?>()
    val collector = DataStoreCollector(2, holder)
    // With 2 the first value goes into the holder, then an AbortFlowException owned by this
    // collector stops the flow, so 2 never arrives.
    assertEquals(collector, (failure { flowOf(1, 2).collect { collector.emit(it) } } as AbortFlowException).owner)
    assertEquals(1, holder.element)
  }

  @Test fun focusFollowsPendingWork() = runBlocking {
    val seen = mutableListOf<Any>()
    // The pending work must run before the listener gets the focus value.
    dispatchWindowFocusChanged(FocusOwner({ seen += 0 }, { seen += it }), true)
    assertEquals(listOf(0, true), seen)
  }

  @Test fun fileOperations() = runBlocking {
    val file = at("a")
    runFileTask(file)
    val handle = FileSystemFileHandle(file)
    writeBytesToHandle(handle, "hello".toByteArray())
    truncateFileHandle(handle, 4)
    renameFileTo(file, "b")
    val sub = FileSystemDirectory(File(dir, "s").apply { mkdir() }.toURI())
    copyFileTo(file, sub, null)
    moveDirectoryTo(sub, at("m"), null)
    clearFileContents(file)
    // Trace: hello is truncated to hell, the rename points file at b, the copy lands in s/b, and
    // moving s onto the missing m renames it, so m/b holds hell. Clearing leaves length 0, and a
    // second task run then fails.
    val state = listOf(file.uri, File(dir, "m/b").readText(), file.file.length(), failure { runFileTask(file) } != null)
    deleteFile(file)
    assertEquals(listOf(at("b").uri, "hell", 0L, true, "m"), state + dir.list()!!.single())
  }

  @Test fun uploads() = runBlocking {
    val file = at("up").apply { file.writeText("data") }
    val task = FileSystemUploadTask()
    server.enqueue(MockResponse().setBody("ok"))
    server.enqueue(MockResponse())
    // A binary upload sends the raw file, so 4 bytes are counted and the 200 response body is
    // returned.
    val result = uploadFile(task, "$uri", file, UploadTaskOptions()) as Map<*, *>
    assertEquals(listOf(200, "ok", 4L, "data"), listOf(result["status"], result["body"], task.bytesSent, server.takeRequest().body.readUtf8()))
    uploadFile(task, "$uri", file, UploadTaskOptions(UploadType.MULTIPART, parameters = mapOf("k" to "v")))
    val form = server.takeRequest().body.readUtf8()
    // The multipart body must hold the k parameter and a file part whose name and filename are up.
    assertEquals(true, "name=\"k\"" in form && "\r\n\r\nv\r\n" in form && "name=\"up\"; filename=\"up\"" in form)
    // A missing file fails with a22 before any request, so the server still counts two.
    assertEquals(true, failure { uploadFile(task, "$uri", at("no"), UploadTaskOptions()) } is a22 && server.requestCount == 2)
  }

  @Test fun downloads() = runBlocking {
    val task = FileSystemDownloadTask()
    val into = FileSystemDirectory(dir.toURI())
    server.enqueue(MockResponse().setBody("abc"))
    server.enqueue(MockResponse().setResponseCode(206).setBody("de"))
    // With a directory as the destination, the file is named d, after the URL path /d.
    assertEquals("${at("d").uri}", downloadFile(task, uri, into, null))
    // Offset 3 becomes an open-ended Range header, and the 206 body is appended, giving abcde.
    downloadFileWithRange(task, uri, into, "3", null)
    assertEquals("abcde", task.file!!.file.readText())
    assertEquals("bytes=3-", server.run { takeRequest(); takeRequest().getHeader("Range") })
    // A non-numeric offset fails with t71 before any request is sent.
    assertEquals(true, failure { downloadFileWithRange(task, uri, into, "x", null) } is t71 && server.requestCount == 2)
  }
}
