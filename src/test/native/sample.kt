// The sample Kotlin API that the native end-to-end test exports through generated bridges.
package sample

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * With three entries, Calc.next wraps BLUE back to RED through % entries.size.
 */
enum class Color { RED, GREEN, BLUE }

data class Point(val x: Int, val y: Int)

data class Person(val name: String, val age: Int, val active: Boolean)

data class Item(val name: String, val data: ByteArray, val qty: Int, val price: Double)

data class Bag(val ids: List<Int>, val counts: Map<String, Int>)

data class Swatch(val color: Color, val weight: Int)

data class Pack(val labels: Set<String>, val marks: Map<Long, Boolean>)

class Store {
    var tags: List<String> = emptyList()
    var labels: Set<Color> = emptySet()
    var extra: List<Int>? = null
    var swatches: Set<Swatch> = emptySet()
    var groups: Map<Color, List<Int>> = emptyMap()

    /**
     * Item i gets the name itemi, data bytes 0 until i, qty i * 10 and price i + 0.5; for n = 3
     * the last is item2 with data [0, 1], qty 20 and price 2.5.
     */
    fun items(n: Int): List<Item> = List(n) { Item("item$it", ByteArray(it) { b -> b.toByte() }, it * 10, it + 0.5) }
    fun corners(size: Int): Set<Point> = setOf(Point(0, 0), Point(size, 0), Point(size, size))
    fun describe(items: List<Item>): String = items.joinToString { "${it.name}/${it.data.sum()}/${it.qty}/${it.price}" }
    /**
     * For corners(5) the x values are 0, 5 and 5, so the spread is 5.
     */
    fun spread(points: Set<Point>): Int = points.maxOf { it.x } - points.minOf { it.x }
    fun bagText(bag: Bag): String = "${bag.ids} ${bag.counts}"
    fun makeBag(n: Int): Bag = Bag(List(n) { it * 2 }, mapOf("n" to n, "twice" to 2 * n))
    /**
     * The result packs the total and the row count together: rows [[1, 2], [3]] give 6 * 100 + 2 =
     * 602.
     */
    fun flatSum(rows: List<List<Int>>): Int = rows.sumOf { it.sum() } * 100 + rows.size
    fun groupText(): String = groups.toString()
    fun longSum(rows: List<Set<Long>>?): Long = rows.orEmpty().sumOf { it.sum() }
    /**
     * Labels are sorted, and only the keys whose mark is true are kept: marks {1=true, 2=false}
     * print [1].
     */
    fun packText(pack: Pack): String = "${pack.labels.sorted()} ${pack.marks.filterValues { it }.keys}"
    /**
     * The callback's result is raised by one, so a callback that returns 7 makes combine return 8.
     */
    fun combine(n: Int, word: String, f: (Int, String) -> Int): Int = f(n, word) + 1
    fun adopt(n: Int, make: (Int) -> Person): String = make(n).let { "${it.name}:${it.age}:${it.active}" }
    fun adder(k: Int): (Int) -> Int = { it + k }
    /**
     * The returned lambda picks entries[(it + k) % 3]: with k = 1 and it = 1 it gives BLUE.
     */
    fun shade(k: Int): (Int) -> Color = { Color.entries[(it + k) % 3] }
    fun paint(f: (Swatch) -> Int): Int = f(Swatch(Color.BLUE, 5))
    fun roll(tags: List<Tag>, f: (List<Tag>) -> List<Tag>): String = f(tags).joinToString("") { it.label }
    fun announce(t: Tag, f: (Labeled) -> Int): Int = f(t)
    fun labeler(): (Labeled) -> String = { it.text() }
}

interface Labeled {
    fun text(): String
}

class Tag(val label: String) : Labeled {
    override fun text(): String = "tag $label"
}

sealed class Shape {
    class Circle(val r: Double) : Shape()
    class Square(val side: Double) : Shape()
}

class Calc(val base: Int, val scale: Int = 10) {
    var total: Int = 0
    var origin: Point = Point(0, 0)
    /**
     * Computed on each read from base with no backing field: base 5 gives calc-5.
     */
    val title: String get() = "calc-$base"

    fun add(a: Int, b: Long): Long = base + a + b
    fun half(d: Double): Double = d / 2
    fun isEven(n: Int): Boolean = n % 2 == 0
    fun greet(name: String): String = "hello $name"
    fun shout(s: String?): String? = s?.uppercase()
    /**
     * Null stays null; otherwise n is multiplied by scale, which is 10 unless the constructor got
     * another value.
     */
    fun maybe(n: Int?): Int? = n?.times(scale)
    /**
     * Wraps past the last entry: BLUE, with ordinal 2, gives (2 + 1) % 3 = 0, which is RED.
     */
    fun next(c: Color): Color = Color.entries[(c.ordinal + 1) % Color.entries.size]
    fun tagLength(t: Tag): Int = t.label.length
    /**
     * A null or is printed as the text null after the slash.
     */
    fun labelOf(l: Labeled, or: Labeled?): String = "${l.text()}/${or?.text()}"
    fun makeTag(s: String): Tag = Tag("#$s")
    fun tagged(names: List<String>): Map<String, Labeled> = names.associateWith { Tag(it.uppercase()) }
    fun reversed(data: ByteArray): ByteArray = data.reversedArray()
    /**
     * A negative n gives null; otherwise the result holds bytes 1..n, so n = 2 gives [1, 2].
     */
    fun maybeBytes(n: Int): ByteArray? = if (n < 0) null else ByteArray(n) { (it + 1).toByte() }
    fun squares(n: Int): List<Int> = List(n) { it * it }
    fun words(s: String): List<String> = s.split(" ")
    fun counts(words: List<String>): Map<String, Int> = words.groupingBy { it }.eachCount()
    fun move(p: Point, dx: Int): Point = p.copy(x = p.x + dx)
    fun find(name: String): Person? = if (name == "ann") Person("ann", 41, true) else null
    fun fail(msg: String): Int = throw IllegalStateException(msg)
    fun shape(round: Boolean): Shape = if (round) Shape.Circle(1.0) else Shape.Square(2.0)

    companion object {
        var instances: Int = 0
        fun describe(name: String, loud: Boolean): String = if (loud) "CALC $name" else "calc $name"
        fun steps(n: Int): List<Int> = List(n) { it * 3 }
    }
}

class Worker {
    suspend fun square(n: Int): Int {
        delay(1)
        return n * n
    }
    /**
     * Moves x by the length of the tag's label, to the left when back is true: label abc with back
     * = false turns (1, 2) into (4, 2).
     */
    suspend fun shift(p: Point, tag: Tag, back: Boolean): Point = if (back) Point(p.x - tag.label.length, p.y) else Point(p.x + tag.label.length, p.y)
    /**
     * An empty name gives null; otherwise age is the name's length, so zoe gives age 3.
     */
    suspend fun lookup(name: String): Person? = if (name.isEmpty()) null else Person(name, name.length, false)
    suspend fun range(n: Int): List<Int> = List(n) { it + 1 }
    suspend fun tally(words: List<String>): Map<String, Int> = words.groupingBy { it }.eachCount()
    suspend fun broken(msg: String): Int = throw IllegalArgumentException(msg)
    /**
     * awaitCancellation suspends until the coroutine is cancelled and never returns a value.
     */
    suspend fun forever(): Int = awaitCancellation()

    /**
     * Emits 0 through n - 1 and completes; the flow is cold, so each collection starts over.
     */
    fun ticks(n: Int): Flow<Int> = flow { repeat(n) { emit(it) } }
    fun crowd(n: Int): Flow<List<Person>> = flow { emit(List(n) { Person("p$it", it, true) }) }
    fun walk(from: Point, steps: Int): Flow<Point> = flow { repeat(steps) { emit(Point(from.x + it, from.y)) } }
    fun failing(label: String): Flow<Int> = flow {
        emit(1)
        throw IllegalStateException("$label broke")
    }
    /**
     * Never completes on its own; delay(1) between items is a suspension point where cancellation
     * is checked.
     */
    fun endless(): Flow<Int> = flow {
        var i = 0
        while (true) {
            emit(i++)
            delay(1)
        }
    }
}

fun joinAll(parts: List<String>, sep: String): String = parts.joinToString(sep)

fun total(xs: List<Int>): Int = xs.sum()
fun widest(rows: List<List<Double>>): Double = rows.maxOf { it.sum() }

/**
 * Integer division truncates: (1, 2) and (3, 5) give (2, 3).
 */
fun midpoint(a: Point, b: Point): Point = Point((a.x + b.x) / 2, (a.y + b.y) / 2)

/**
 * Reads the receiver's base: base 5 and n = 4 give 3 * 4 + 5 = 17.
 */
fun Calc.triple(n: Int): Int = 3 * n + base
