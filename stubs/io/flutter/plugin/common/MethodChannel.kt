// Stand-in for the Flutter embedding's MethodChannel, MethodCall and BinaryMessenger (the Dart VM
// can't run here): the messenger plays the Dart side. It keeps the calls sent to Dart for a
// reader, and sends Dart's method calls to a channel's handler and returns the reply.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

/**
 * Takes no codec, unlike Flutter's, which encodes arguments with StandardMethodCodec by default,
 * so here any object passes through unchanged.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks the error callback that Flutter's Result declares, so a handler here can only succeed
     * or report not implemented.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // Only recorded here, whereas Flutter's invokeMethod encodes the call with the channel's
        // codec and sends it to Dart asynchronously.
        messenger.sentToDart += name to MethodCall(method, arguments)
    }
}

/**
 * A class here, whereas Flutter's BinaryMessenger is an interface; sentToDart and callFromDart
 * exist only in this stub.
 */
class BinaryMessenger {
    /** Each call the app sent to Dart, as (channel, call). */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /** Calls [method] on [channel] as Dart does; returns the reply, or NOT_IMPLEMENTED. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Any? {
        var reply: Any? = NOT_IMPLEMENTED
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        return reply
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
