package uk.co.valnonix.stringgenerator

import java.io.File

/**
 * The start: stands in for Gradle building an Android app (see [AndroidHost]) and runs the plugin
 * from an R.jar. Arguments: the R.jar's path, the manifest's package (that of R), the variant name
 * (debug) and the applicationId (the manifest's package).
 */
fun main(args: Array<String>) {
    val dir = File("target/example").apply { deleteRecursively() }
    val host = AndroidHost(dir, args.getOrElse(2) { "debug" }, args[1], args.getOrElse(3) { args[1] })
    host.applyPlugin()
    File(args[0]).copyTo(host.rJar)
    val appStrings = host.generateStrings()
    println(appStrings)
    println(appStrings.readText())
    println("${host.kotlinCompile.name} sources: ${host.kotlinCompile.source.files}")
}
