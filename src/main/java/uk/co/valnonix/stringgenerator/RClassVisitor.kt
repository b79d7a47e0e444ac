package uk.co.valnonix.stringgenerator

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.Opcodes

/**
 * Collects the field names of an R class (its resource names) and hands them to [onVisited] once
 * the class has been visited.
 */
class RClassVisitor(private val onVisited: (List<String>) -> Unit) : ClassVisitor(Opcodes.ASM9) {

    private val fieldNames = arrayListOf<String>()

    override fun visitField(access: Int, name: String, descriptor: String?, signature: String?, value: Any?): FieldVisitor? {
        fieldNames.add(name)
        return null
    }

    override fun visitEnd() = onVisited(fieldNames)
}
