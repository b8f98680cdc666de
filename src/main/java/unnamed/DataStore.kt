package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

sealed class um4
class tv3(val b: Throwable) : um4()
class xg0(val b: Any?) : um4()
object wc1 : um4()
object g35 : um4()

class mi0(val read: suspend () -> Any?) {
  val u = MutableStateFlow<um4>(wc1)
  val lock = Mutex()

  companion object {
    suspend fun d(dataStore: mi0, requireLock: Boolean) {
      if (requireLock) return dataStore.lock.withLock { d(dataStore, false) }
      dataStore.u.value = try { xg0(dataStore.read()) } catch (e: Exception) { tv3(e) }
    }
  }
}

class g(val owner: Any?) : CancellationException("The collection is stopped")
