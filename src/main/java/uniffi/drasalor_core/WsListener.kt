/*
 * The callback contract the native socket reader uses to hand each incoming text message to
 * Kotlin.
 */
package uniffi.drasalor_core

/**
 * Receives each text message of a socket opened by connectWs, on the socket's reader thread.
 */
public interface WsListener {
    fun onEvent(text: String)
}
