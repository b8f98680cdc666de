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
        // tv3 rethrows its error and xg0 forwards its value; wc1 and g35 are reported as errors.
        when (val state = value as um4) {
          is tv3 -> throw state.b
          is xg0 -> downstream.emit(state.b)
          is wc1, is g35 -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
        }
      }
      1 -> {
        val dataStore = target as mi0
        // d is not called while the state is wc1.
        if (dataStore.u.value !is wc1) {
          mi0.d(dataStore, true)
        }
      }
      else -> {
        // Keep the received value and stop the collection.
        (target as Ref.ObjectRef<Any?>).element = value
        throw g(this)
      }
    }
  }
}
