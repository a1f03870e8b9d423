package top.e404.keil_script

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Each line goes to stdout and to complete.log. Opening the stream truncates that file on every
 * run, and close() must be called to release it.
 */
object Log {
    private val logFile = File("complete.log")
    private val fos = logFile.outputStream()
    private val dateFormatter = SimpleDateFormat("HH:mm:ss")
    private fun now(): String = dateFormatter.format(Date())
    // stdout read by wait, logged by printOut
    private val outputs = ConcurrentHashMap<Process, String>()

    @Synchronized
    fun log(lvl: String, content: String) {
        val line = "[${now()}] [$lvl] $content"
        println(line)
        fos.write((line + '\n').toByteArray())
    }

    fun debug(content: String) = log("DEBUG", content)
    fun info(content: String) = log("INFO", content)
    fun warn(content: String) = log("WARN", content)
    fun error(content: String) = log("ERROR", content)

    /**
     * Reads stdout and drains stderr so no full pipe blocks the process, then runs block with the
     * exit code as receiver.
     */
    fun Process.wait(block: Int.() -> Unit = {}) {
        thread { errorStream.readBytes() }
        outputs[this] = inputStream.use { String(it.readBytes()) }
        waitFor()
        block(exitValue())
    }

    @Synchronized
    fun Process.printOut(head: String, lvl: String) {
        // A blank line separates each process's output from the previous one.
        log()
        info(head)
        // Only stdout is logged. Blank lines and lines matching any Config.filter pattern are
        // dropped.
        outputs.remove(this).orEmpty()
            .lines()
            .filter { line -> !Config.filter.any { it.matches(line) } && line.isNotBlank() }
            .forEach { log(lvl, it) }
    }

    private fun log() = log("INFO", "")

    fun close() {
        fos.close()
    }
}
