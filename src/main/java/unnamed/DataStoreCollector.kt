package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class DataStoreCollector(
  val caseIndex: Int,
  val target: Any?
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    when (caseIndex) {
      0 -> {
        val downstream = target as FlowCollector<Any?>
        // Failed rethrows its error and Data forwards its value; Initial and Final are reported as errors.
        when (val state = value as State) {
          is Failed -> throw state.error
          is Data -> downstream.emit(state.value)
          is Initial, is Final -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
        }
      }
      1 -> {
        val dataStore = target as DataStore
        // reload is not called while the state is Initial.
        if (dataStore.state.value !is Initial) {
          DataStore.reload(dataStore, true)
        }
      }
      else -> {
        // Keep the received value and stop the collection.
        (target as Ref.ObjectRef<Any?>).element = value
        throw AbortFlowException(this)
      }
    }
  }
}
