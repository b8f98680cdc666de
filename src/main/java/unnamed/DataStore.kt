/*
 * Holds a value loaded by read as a state flow that starts at Initial. Reload stores Data or
 * Failed, and AbortFlowException marks a stopped collection with its owner.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

sealed class State
class Failed(val error: Throwable) : State()
class Data(val value: Any?) : State()
object Initial : State()
object Final : State()

class DataStore(val read: suspend () -> Any?) {
  val state = MutableStateFlow<State>(Initial)
  val lock = Mutex()

  companion object {
    suspend fun reload(dataStore: DataStore, requireLock: Boolean) {
      // Mutex is not reentrant, so the inner call passes false rather than locking twice.
      if (requireLock) return dataStore.lock.withLock { reload(dataStore, false) }
      dataStore.state.value = try { Data(dataStore.read()) } catch (e: Exception) { Failed(e) }
    }
  }
}

class AbortFlowException(val owner: Any?) : CancellationException("The collection is stopped")
