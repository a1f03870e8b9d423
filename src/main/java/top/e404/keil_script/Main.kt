/*
 * Compiles every .c file in src in parallel, assembles environment\STARTUP.A51, links all objects
 * in build against C51S.LIB, then converts the linked image to a hex file, using tools from
 * Config.cfg.keilBinDirPath. Each tool run goes through Log's wait, which captures stdout, then
 * printOut, which logs it at a level chosen from the exit code. Config.load must run before
 * complete, since every step reads Config.cfg. The process exits with status 0 only when the hex
 * file exists.
 */
package top.e404.keil_script

import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import top.e404.keil_script.Log.printOut
import top.e404.keil_script.Log.wait

@Suppress("MemberVisibilityCanBePrivate")
object Main {
    val runtime = Runtime.getRuntime()
    private val buildDir = File("build")
    private val srcDir = File("src")
    private val envDir = File("environment")

    /**
     * A plain file at the path is deleted first, because mkdirs cannot create a directory where a
     * file stands.
     */
    private fun initAsDir(dir: File) {
        if (dir.isFile) dir.delete()
        dir.mkdirs()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        Log.info("开始处理")
        Config.load()
        initAsDir(buildDir)
        initAsDir(srcDir)
        initAsDir(envDir)
        complete()
        Log.close()
    }

    fun complete() {
        // Matches any name ending in ".c", case-insensitively.
        val cFiles = srcDir.listFiles { _, name -> name.endsWith(".c", true) } ?: emptyArray()
        // an earlier build's objects go, so a source that now fails is not linked
        buildDir.listFiles { _, name -> name.endsWith(".OBJ") }?.forEach { it.delete() }
        // compile all sources in parallel and wait for every job
        runBlocking {
            cFiles.forEach { cFile ->
                launch(Dispatchers.IO) {
                    val p = runtime.exec(arrayOf("${Config.cfg.keilBinDirPath}\\C51.EXE", cFile.absolutePath))
                    p.wait {
                        // Exit code 0 logs at DEBUG, 1 at WARN and any other at ERROR, so a
                        // compiler exit of 2 logs every kept line as ERROR.
                        p.printOut("编译${cFile.path}:", when (this) {
                            0 -> "DEBUG"
                            1 -> "WARN"
                            else -> "ERROR"
                        })
                    }
                }
            }
        }
        // The compiler leaves listings and objects beside the sources, so they are moved into
        // build, replacing same-named files.
        srcDir.listFiles { _, name -> name.endsWith(".LST") || name.endsWith(".OBJ") }?.forEach {
            val t = buildDir.resolve(it.name)
            if (t.exists()) t.deleteRecursively()
            it.renameTo(t)
        }
        var p = runtime.exec(arrayOf("${Config.cfg.keilBinDirPath}\\A51.EXE", "environment\\STARTUP.A51"))
        p.wait {
            p.printOut("编译STARTUP:", if (this == 0) "DEBUG" else "WARN")
        }
        // Startup outputs land in environment and are moved into build the same way.
        envDir.listFiles { _, name -> name.endsWith(".LST") || name.endsWith(".OBJ") }!!.forEach {
            val t = buildDir.resolve(it.name)
            t.delete()
            it.renameTo(t)
        }
        // The library is copied only when build has none, so an existing copy is kept.
        val lib = buildDir.resolve("C51S.LIB")
        if (!lib.exists()) envDir.resolve("C51S.LIB").copyTo(lib)
        // a failed link must leave no earlier image or hex
        buildDir.resolve(Config.cfg.target).delete()
        buildDir.resolve("${Config.cfg.target}.hex").delete()
        // linker and hex converter run with an empty environment inside the build directory
        p = runtime.exec(
            arrayOf(
                "${Config.cfg.keilBinDirPath}\\BL51.EXE",
                "C51S.LIB,${buildDir.listFiles { _, name -> name.endsWith(".OBJ") }!!.joinToString(",") { it.name }}",
                "TO", Config.cfg.target
            ), emptyArray(), buildDir
        )
        p.wait {
            p.printOut("BL51:", if (this == 0) "DEBUG" else "WARN")
        }
        // Conversion runs even after a failed link; the hex check below then finds no file.
        p = runtime.exec(arrayOf("${Config.cfg.keilBinDirPath}\\OH51.EXE", Config.cfg.target), emptyArray(), buildDir)
        p.wait {
            p.printOut("OH51:", if (this == 0) "DEBUG" else "WARN")
        }
        val hex = buildDir.resolve("${Config.cfg.target}.hex")
        if (hex.exists()) {
            Log.info("构建成功, ${hex.absolutePath}")
            exitProcess(0)
        }
    }
}
