/*
 * Builds by hand the KneModule that the end-to-end test passes to NativeBridgeGenerator, mirroring
 * the classes, enum, top-level functions and data classes of src/test/native/sample.kt. Short
 * helper functions build params and functions. Shared KneType values for the enum, the data
 * classes, the interface and the object types are defined once and reused wherever the sample API
 * uses them. The expected outputs in NativeBridgeE2ETest depend on these entries matching
 * sample.kt in names, order and types.
 */
package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneClass
import dev.obriria.nna.plugin.ir.KneConstructor
import dev.obriria.nna.plugin.ir.KneDataClass
import dev.obriria.nna.plugin.ir.KneEnum
import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneModule
import dev.obriria.nna.plugin.ir.KneParam
import dev.obriria.nna.plugin.ir.KneProperty
import dev.obriria.nna.plugin.ir.KneType
import dev.obriria.nna.plugin.ir.KneType.BOOLEAN
import dev.obriria.nna.plugin.ir.KneType.BYTE_ARRAY
import dev.obriria.nna.plugin.ir.KneType.DOUBLE
import dev.obriria.nna.plugin.ir.KneType.FLOW
import dev.obriria.nna.plugin.ir.KneType.FUNCTION
import dev.obriria.nna.plugin.ir.KneType.INT
import dev.obriria.nna.plugin.ir.KneType.LIST
import dev.obriria.nna.plugin.ir.KneType.LONG
import dev.obriria.nna.plugin.ir.KneType.MAP
import dev.obriria.nna.plugin.ir.KneType.NULLABLE
import dev.obriria.nna.plugin.ir.KneType.SET
import dev.obriria.nna.plugin.ir.KneType.STRING

/** The KneModule of src/test/native/sample.kt, written as the plugin would build it. */
internal object SampleModule {
    /**
     * Shorthand for a KneParam; hasDefault is set only where the Kotlin parameter has a default,
     * as with Calc's scale = 10.
     */
    private fun p(name: String, type: KneType, hasDefault: Boolean = false) = KneParam(name, type, hasDefault)
    /**
     * Builds a non-suspend function from its name, its return type and its params in call order.
     */
    private fun f(name: String, returnType: KneType, vararg params: KneParam) = KneFunction(name, params.toList(), returnType)

    /**
     * Like f, but marks the function as suspend; Worker's suspend methods use it.
     */
    private fun suspending(name: String, returnType: KneType, vararg params: KneParam) =
        KneFunction(name, params.toList(), returnType, isSuspend = true)

    /**
     * Color crosses as an ENUM, which nativeBridgeType maps to Int, carrying the ordinal.
     */
    private val color = KneType.ENUM("sample.Color")
    /**
     * Fields are listed in the same order as Point's constructor in sample.kt, x then y.
     */
    private val point = KneType.DATA_CLASS("sample.Point", "Point", listOf(p("x", INT), p("y", INT)))
    /**
     * Person is the nullable result of Calc.find and Worker.lookup, and the element type of the
     * lists that crowd's flow emits.
     */
    private val person = KneType.DATA_CLASS("sample.Person", "Person", listOf(p("name", STRING), p("age", INT), p("active", BOOLEAN)))
    /**
     * Item mixes a String, a ByteArray, an Int and a Double, so one data class carries each of
     * these bridge shapes.
     */
    private val item = KneType.DATA_CLASS(
        "sample.Item", "Item", listOf(p("name", STRING), p("data", BYTE_ARRAY), p("qty", INT), p("price", DOUBLE)),
    )
    /**
     * Bag and Pack have collection-typed fields, which nativeBridgeType maps to Long handles.
     */
    private val bag = KneType.DATA_CLASS("sample.Bag", "Bag", listOf(p("ids", LIST(INT)), p("counts", MAP(STRING, INT))))
    private val pack = KneType.DATA_CLASS("sample.Pack", "Pack", listOf(p("labels", SET(STRING)), p("marks", MAP(LONG, BOOLEAN))))
    /**
     * Swatch nests the enum inside a data class; Store's swatches property and its paint callback
     * use it.
     */
    private val swatch = KneType.DATA_CLASS("sample.Swatch", "Swatch", listOf(p("color", color), p("weight", INT)))
    /**
     * Labeled is exported as an INTERFACE, while Tag, which implements it in sample.kt, is an
     * OBJECT. labelOf, tagged, announce and labeler declare Labeled where Tags flow through.
     */
    private val labeled = KneType.INTERFACE("sample.Labeled", "Labeled")
    /**
     * Tag appears as an OBJECT parameter and return, and as the element of a LIST in roll.
     */
    private val tag = KneType.OBJECT("sample.Tag", "Tag")
    /**
     * Shape is the return type of Calc.shape; its sealed class entry below lists the subclasses in
     * ordinal order.
     */
    private val shape = KneType.OBJECT("sample.Shape", "Shape")
    /**
     * Calc is the receiver type of the extension function triple.
     */
    private val calc = KneType.OBJECT("sample.Calc", "Calc")

    /**
     * libName "p" matches the name the test hands to NativeBridgeGenerator, and within each class
     * the methods keep the order of sample.kt. Calc covers the plain parameter and return kinds,
     * properties and companion members. Worker holds the suspend and Flow-returning methods. Store
     * covers data-class and nested collections and function-typed parameters and returns. Tag and
     * the sealed Shape use the short constructor form with defaults for the rest. triple is a
     * top-level KneFunction with isExtension and receiverType calc. dataClasses reuses the fields
     * of the DATA_CLASS values above.
     */
    val module = KneModule(
        libName = "p",
        packages = listOf("sample"),
        classes = listOf(
            KneClass(
                fqName = "sample.Calc",
                simpleName = "Calc",
                constructor = KneConstructor(listOf(p("base", INT), p("scale", INT, hasDefault = true))),
                methods = listOf(
                    f("add", LONG, p("a", INT), p("b", LONG)),
                    f("half", DOUBLE, p("d", DOUBLE)),
                    f("isEven", BOOLEAN, p("n", INT)),
                    f("greet", STRING, p("name", STRING)),
                    f("shout", NULLABLE(STRING), p("s", NULLABLE(STRING))),
                    f("maybe", NULLABLE(INT), p("n", NULLABLE(INT))),
                    f("next", color, p("c", color)),
                    f("tagLength", INT, p("t", tag)),
                    f("labelOf", STRING, p("l", labeled), p("or", NULLABLE(labeled))),
                    f("makeTag", tag, p("s", STRING)),
                    f("tagged", MAP(STRING, labeled), p("names", LIST(STRING))),
                    f("reversed", BYTE_ARRAY, p("data", BYTE_ARRAY)),
                    f("maybeBytes", NULLABLE(BYTE_ARRAY), p("n", INT)),
                    f("squares", LIST(INT), p("n", INT)),
                    f("words", LIST(STRING), p("s", STRING)),
                    f("counts", MAP(STRING, INT), p("words", LIST(STRING))),
                    f("move", point, p("p", point), p("dx", INT)),
                    f("find", NULLABLE(person), p("name", STRING)),
                    f("fail", INT, p("msg", STRING)),
                    f("shape", shape, p("round", BOOLEAN)),
                ),
                properties = listOf(KneProperty("total", INT, mutable = true), KneProperty("origin", point, mutable = true),
                    KneProperty("title", STRING, mutable = false)),
                companionMethods = listOf(f("describe", STRING, p("name", STRING), p("loud", BOOLEAN)), f("steps", LIST(INT), p("n", INT))),
                companionProperties = listOf(KneProperty("instances", INT, mutable = true)),
            ),
            KneClass(
                fqName = "sample.Worker",
                simpleName = "Worker",
                constructor = KneConstructor(emptyList()),
                methods = listOf(
                    suspending("square", INT, p("n", INT)),
                    suspending("shift", point, p("p", point), p("tag", tag), p("back", BOOLEAN)),
                    suspending("lookup", NULLABLE(person), p("name", STRING)),
                    suspending("range", LIST(INT), p("n", INT)),
                    suspending("tally", MAP(STRING, INT), p("words", LIST(STRING))),
                    suspending("broken", INT, p("msg", STRING)),
                    suspending("forever", INT),
                    f("ticks", FLOW(INT), p("n", INT)),
                    f("crowd", FLOW(LIST(person)), p("n", INT)),
                    f("walk", FLOW(point), p("from", point), p("steps", INT)),
                    f("failing", FLOW(INT), p("label", STRING)),
                    f("endless", FLOW(INT)),
                ),
            ),
            KneClass(
                fqName = "sample.Store",
                simpleName = "Store",
                constructor = KneConstructor(emptyList()),
                methods = listOf(
                    f("items", LIST(item), p("n", INT)),
                    f("corners", SET(point), p("size", INT)),
                    f("describe", STRING, p("items", LIST(item))),
                    f("spread", INT, p("points", SET(point))),
                    f("bagText", STRING, p("bag", bag)),
                    f("makeBag", bag, p("n", INT)),
                    f("flatSum", INT, p("rows", LIST(LIST(INT)))),
                    f("groupText", STRING),
                    f("longSum", LONG, p("rows", NULLABLE(LIST(SET(LONG))))),
                    f("packText", STRING, p("pack", pack)),
                    f("combine", INT, p("n", INT), p("word", STRING), p("f", FUNCTION(listOf(INT, STRING), INT))),
                    f("adopt", STRING, p("n", INT), p("make", FUNCTION(listOf(INT), person))),
                    f("adder", FUNCTION(listOf(INT), INT), p("k", INT)),
                    f("shade", FUNCTION(listOf(INT), color), p("k", INT)),
                    f("paint", INT, p("f", FUNCTION(listOf(swatch), INT))),
                    f("roll", STRING, p("tags", LIST(tag)), p("f", FUNCTION(listOf(LIST(tag)), LIST(tag)))),
                    f("announce", INT, p("t", tag), p("f", FUNCTION(listOf(labeled), INT))),
                    f("labeler", FUNCTION(listOf(labeled), STRING)),
                ),
                properties = listOf(
                    KneProperty("tags", LIST(STRING), mutable = true), KneProperty("labels", SET(color), mutable = true),
                    KneProperty("extra", NULLABLE(LIST(INT)), mutable = true), KneProperty("swatches", SET(swatch), mutable = true),
                    KneProperty("groups", MAP(color, LIST(INT)), mutable = true),
                ),
            ),
            KneClass("sample.Tag", "Tag", KneConstructor(listOf(p("label", STRING))), properties = listOf(KneProperty("label", STRING, mutable = false))),
            KneClass(
                "sample.Shape", "Shape", KneConstructor(emptyList()), isSealed = true,
                sealedSubclasses = listOf("sample.Shape.Circle", "sample.Shape.Square"),
            ),
        ),
        enums = listOf(KneEnum("sample.Color", "Color")),
        functions = listOf(
            f("joinAll", STRING, p("parts", LIST(STRING)), p("sep", STRING)),
            f("total", INT, p("xs", LIST(INT))),
            f("widest", DOUBLE, p("rows", LIST(LIST(DOUBLE)))),
            f("midpoint", point, p("a", point), p("b", point)),
            KneFunction("triple", listOf(p("n", INT)), INT, isExtension = true, receiverType = calc),
        ),
        dataClasses = listOf(
            KneDataClass("sample.Point", "Point", point.fields),
            KneDataClass("sample.Person", "Person", person.fields),
            KneDataClass("sample.Item", "Item", item.fields),
            KneDataClass("sample.Bag", "Bag", bag.fields),
            KneDataClass("sample.Pack", "Pack", pack.fields),
        ),
    )
}
