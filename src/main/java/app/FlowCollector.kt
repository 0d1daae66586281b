package app

/** A kotlinx FlowCollector of any value, so that a Flow can be collected with a Java class. */
interface FlowCollector : kotlinx.coroutines.flow.FlowCollector<Any?>

/** What a collector that never suspends returns from emit. */
object EmitResult
