package top.e404.keil_script

import java.io.File
import org.yaml.snakeyaml.Yaml

/**
 * Settings from config.yml in the working folder; a missing file is written from the default first.
 */
object Config {
    private val file = File("config.yml")
    lateinit var cfg: Cfg
    var filter = listOf<Regex>()

    class Cfg(val keilBinDirPath: String, val target: String)

    fun load() {
        if (!file.exists()) file.writeBytes(Config::class.java.getResource("/config.yml")!!.readBytes())
        val map = file.reader().use { Yaml().load<Map<String, Any>>(it) }
        cfg = Cfg(map["keilBinDirPath"] as String, map["target"] as String)
        filter = (map["filter"] as List<*>).map { Regex(it as String) }
    }
}
