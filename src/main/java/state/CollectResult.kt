/*
 * Empty marker classes, plus a data class pairing a value with an active flag.
 */
package state

class StateItem

class CollectorConfig

class ClientProvider

class StateOwner

data class CollectResult(val value: Any?, val isActive: Boolean)
