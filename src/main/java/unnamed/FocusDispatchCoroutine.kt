package unnamed

// Forwards the focus change once the owner's pending work has completed.
suspend fun dispatchWindowFocusChanged(owner: bp3, hasFocus: Boolean) {
  // Runs before the callback, so the pending work finishes before g sees the change.
  owner.m.l()
  owner.g.onWindowFocusChanged(hasFocus)
}
