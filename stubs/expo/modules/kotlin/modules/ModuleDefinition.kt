// Stand-in for the Expo modules runtime (expo-modules-core): the definition DSL that
// BravodexWidgetsModule uses, and the calls that JS makes through it.
package expo.modules.kotlin.modules

/** A module's name, its functions by name and its OnCreate hook. */
class ModuleDefinitionData(
    val name: String,
    private val functions: Map<String, (Array<out Any?>) -> Any?>,
    private val onCreate: (() -> Unit)?,
) {
    /** Calls function [name] as JS calls it; a missing trailing argument is passed as null. */
    fun call(name: String, vararg args: Any?): Any? =
        (functions[name] ?: throw IllegalArgumentException("no function $name")).invoke(args)

    /** What the runtime does once the module is created. */
    fun create() {
        onCreate?.invoke()
    }
}

class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = LinkedHashMap<String, (Array<out Any?>) -> Any?>()
    private var onCreate: (() -> Unit)? = null

    fun Name(name: String) {
        this.name = name
    }

    /** A function without arguments; those with arguments are in [Module], a level below. */
    fun <R> Function(name: String, body: () -> R) {
        function(name) { body() }
    }

    fun function(name: String, impl: (Array<out Any?>) -> Any?) {
        functions[name] = impl
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun build() = ModuleDefinitionData(name, functions, onCreate)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
