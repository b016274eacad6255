package errors

typealias ClosedSendException = kotlinx.coroutines.channels.ClosedSendChannelException
