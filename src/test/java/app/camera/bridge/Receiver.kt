package app.camera.bridge

import java.io.DataInputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import javax.imageio.ImageIO

/** The desktop side: a TCP listener on loopback that reads length-prefixed JPEG frames. */
class Receiver : AutoCloseable {
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
    val port get() = server.localPort
    private var input: DataInputStream? = null

    fun readFrame(): ByteArray {
        val stream = input ?: DataInputStream(server.accept().apply { soTimeout = 10_000 }.getInputStream())
        input = stream
        return ByteArray(stream.readInt()).also { stream.readFully(it) }
    }

    fun readImage() = ImageIO.read(readFrame().inputStream())!!

    /** Reads until the sender closes the socket; true when it did. */
    fun readsEnd(): Boolean {
        try { while (true) readFrame() } catch (_: EOFException) { return true }
    }

    override fun close() = server.close()
}
