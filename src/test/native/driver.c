/* The C caller of the native end-to-end test: runs one job against libsample and prints what the
 * bridges give back, one "name=value" line each. */
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include "sample_api.h"

typedef long long i64;
static char buf[256];

static void error_state(const char *name) {
    int has = p_kne_hasError();
    int len = p_kne_getLastError(buf, sizeof buf);
    printf("%s=%d %d %s\n", name, has, len, len >= 0 ? buf : "-");
}

static void print_ints(const char *name, int n, const int *xs) {
    printf("%s=%d", name, n);
    for (int i = 0; i < n; i++) printf(" %d", xs[i]);
    printf("\n");
}

/* Prints n NUL-terminated strings packed back to back. */
static void print_packed(const char *name, int n, const char *p) {
    printf("%s=%d", name, n);
    for (int i = 0; i < n; i++, p += strlen(p) + 1) printf(" %s", p);
    printf("\n");
}

static void runtime(void) {
    i64 calc = p_Calc_new(5, 2);
    printf("fail=%d\n", p_Calc_fail(calc, "boom"));
    error_state("error");
    error_state("again");
    int len = p_Calc_greet(calc, "world", buf, 6);
    printf("greet=%d %s\n", len, buf);
    i64 ref = p_kne_takeOverflow();
    len = p_kne_readStringRef(ref, buf, sizeof buf);
    printf("overflow=%d %s\n", len, buf);
    p_kne_disposeRef(ref);
    printf("taken=%lld\n", p_kne_takeOverflow());
    int ints[8];
    printf("squares=%d\n", p_Calc_squares(calc, 5, ints, 3) == INT_MIN);
    ref = p_kne_takeOverflow();
    print_ints("squaresOverflow", p_kne_suspend_readCollInt(ref, ints, 8), ints);
    char bytes[3] = {1, 2, 3};
    printf("reversed=%d\n", p_Calc_reversed(calc, bytes, 3, buf, 2));
    ref = p_kne_takeOverflow();
    len = p_kne_readByteArrayRef(ref, buf, sizeof buf);
    printf("bytesOverflow=%d %d %d %d\n", len, buf[0], buf[1], buf[2]);
    p_kne_disposeRef(ref);
    p_Calc_dispose(calc);
}

static void classes(void) {
    i64 calc = p_Calc_new(5, 2), calc10 = p_Calc_new1(5);
    printf("add=%lld\n", p_Calc_add(calc, 1, 10));
    printf("half=%.2f\n", p_Calc_half(calc, 5.0));
    printf("isEven=%d %d\n", p_Calc_isEven(calc, 4), p_Calc_isEven(calc, 3));
    int len = p_Calc_greet(calc, "bob", buf, sizeof buf);
    printf("greet=%d %s\n", len, buf);
    len = p_Calc_shout(calc, "hey", buf, sizeof buf);
    printf("shout=%d %s %d\n", len, buf, p_Calc_shout(calc, NULL, buf, sizeof buf));
    printf("maybe=%lld %lld %d\n", p_Calc_maybe(calc, 4), p_Calc_maybe(calc10, 4), p_Calc_maybe(calc, LLONG_MIN) == LLONG_MIN);
    printf("next=%d %d\n", p_Calc_next(calc, 0), p_Calc_next(calc, 2));
    p_Calc_next(calc, 7);
    error_state("badOrdinal");
    i64 tag = p_Tag_new("abc");
    printf("tagLength=%d\n", p_Calc_tagLength(calc, tag));
    len = p_Calc_labelOf(calc, tag, tag, buf, sizeof buf);
    printf("labelOf=%d %s\n", len, buf);
    i64 made = p_Calc_makeTag(calc, "x");
    len = p_Tag_get_label(made, buf, sizeof buf);
    printf("makeTag=%d %s\n", len, buf);
    p_Tag_dispose(tag);
    p_Tag_dispose(made);
    i64 tags[2];
    int n = p_Calc_tagged(calc, "a\0b", 2, buf, sizeof buf, tags, 2);
    len = p_Tag_get_label(tags[1], buf, sizeof buf);
    printf("tagged=%d %s\n", n, buf);
    p_Tag_dispose(tags[0]);
    p_Tag_dispose(tags[1]);
    char bytes[3] = {1, 2, 3};
    len = p_Calc_reversed(calc, bytes, 3, buf, sizeof buf);
    printf("reversed=%d %d %d %d\n", len, buf[0], buf[1], buf[2]);
    len = p_Calc_maybeBytes(calc, 2, buf, sizeof buf);
    printf("maybeBytes=%d %d %d %d\n", len, buf[0], buf[1], p_Calc_maybeBytes(calc, -1, buf, sizeof buf));
    int ints[8];
    print_ints("squares", p_Calc_squares(calc, 4, ints, 8), ints);
    print_packed("words", p_Calc_words(calc, "a bb ccc", buf, sizeof buf), buf);
    char keys[64];
    n = p_Calc_counts(calc, "x\0y\0x", 3, keys, sizeof keys, ints, 8);
    print_packed("countKeys", n, keys);
    print_ints("countValues", n, ints);
    int x, y, age, active;
    p_Calc_move(calc, 1, 2, 10, &x, &y);
    printf("move=%d %d\n", x, y);
    int found = p_Calc_find(calc, "ann", buf, sizeof buf, &age, &active);
    printf("find=%d %s %d %d %d\n", found, buf, age, active, p_Calc_find(calc, "bob", buf, sizeof buf, &age, &active));
    p_Calc_dispose(calc);
    p_Calc_dispose(calc10);
    p_Calc_dispose(0);
}

static void properties(void) {
    i64 calc = p_Calc_new(5, 2);
    p_Calc_set_total(calc, 42);
    printf("total=%d\n", p_Calc_get_total(calc));
    int x, y;
    p_Calc_set_origin(calc, 3, 4);
    p_Calc_get_origin(calc, &x, &y);
    printf("origin=%d %d\n", x, y);
    int len = p_Calc_get_title(calc, buf, sizeof buf);
    printf("title=%d %s\n", len, buf);
    len = p_Calc_companion_describe("x", 1, buf, sizeof buf);
    printf("describe=%d %s\n", len, buf);
    len = p_Calc_companion_describe("y", 0, buf, sizeof buf);
    printf("describe=%d %s\n", len, buf);
    int ints[8];
    print_ints("steps", p_Calc_companion_steps(4, ints, 8), ints);
    p_Calc_companion_set_instances(3);
    printf("instances=%d\n", p_Calc_companion_get_instances());
    p_Calc_dispose(calc);
}

static void enums(void) {
    printf("count=%d\n", p_Color_count());
    int len = p_Color_name(1, buf, sizeof buf);
    printf("name=%d %s\n", len, buf);
    printf("badName=%d\n", p_Color_name(7, buf, sizeof buf));
    error_state("error");
}

static void toplevel(void) {
    int len = p_joinAll("a\0bb\0c", 3, "-", buf, sizeof buf);
    printf("joinAll=%d %s\n", len, buf);
    int xs[3] = {1, 2, 3};
    printf("total=%d\n", p_total(xs, 3));
    double row[3] = {0.5, 1.5, 4};
    i64 rows[2] = {p_kne_wrapCollDouble(row, 2), p_kne_wrapCollDouble(row + 2, 1)};
    printf("widest=%.1f\n", p_widest(rows, 2));
    int x, y;
    p_midpoint(0, 0, 4, 6, &x, &y);
    printf("midpoint=%d %d\n", x, y);
}

static void extensions(void) {
    i64 calc = p_Calc_new(5, 2);
    printf("triple=%d\n", p_Calc_ext_triple(calc, 4));
    p_Calc_dispose(calc);
}

static void sealed(void) {
    i64 calc = p_Calc_new(5, 2);
    i64 circle = p_Calc_shape(calc, 1), square = p_Calc_shape(calc, 0);
    printf("ordinals=%d %d\n", p_Shape_getSubclassOrdinal(circle), p_Shape_getSubclassOrdinal(square));
    p_kne_disposeRef(circle);
    p_kne_disposeRef(square);
    p_Calc_dispose(calc);
}

/* Callbacks from Kotlin threads record into this state under the lock. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int settled, has_value, items, finished;
static i64 value, message, call_id, received[128];
#define FN(f) ((i64)(intptr_t)(f))
#define AWAIT(cond) do { pthread_mutex_lock(&lock); while (!(cond)) pthread_cond_wait(&changed, &lock); pthread_mutex_unlock(&lock); } while (0)

static void record(i64 id, int has, i64 v, i64 msg) {
    pthread_mutex_lock(&lock);
    call_id = id, has_value = has, value = v, message = msg, settled = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}
static void on_value(i64 id, int has, i64 v) { record(id, has, v, 0); }
static void on_exception(i64 id, i64 msg) { record(id, -1, 0, msg); }

/* Waits for the suspend call to settle; prints an exception and returns 0, or returns 1 on a value. */
static int settle(const char *name) {
    AWAIT(settled);
    settled = 0;
    if (has_value >= 0) return 1;
    if (message == 0) { printf("%s=cancelled %lld\n", name, call_id); return 0; }
    p_kne_readStringRef(message, buf, sizeof buf);
    p_kne_disposeRef(message);
    printf("%s=error %lld %s\n", name, call_id, buf);
    return 0;
}

static void suspend(void) {
    i64 worker = p_Worker_new(), tag = p_Tag_new("ab"), job = 0;
    int x, y, age, active, ints[8];
    p_Worker_square(worker, 7, FN(on_value), FN(on_exception), 1, &job);
    if (settle("square")) printf("square=%lld %d %lld\n", call_id, has_value, value);
    p_Worker_shift(worker, 10, 20, tag, 1, FN(on_value), FN(on_exception), 2, &job);
    if (settle("shift")) p_suspenddc_Point_read(value, &x, &y), printf("shift=%d %d\n", x, y);
    p_Worker_lookup(worker, "zoe", FN(on_value), FN(on_exception), 3, &job);
    if (settle("lookup")) p_suspenddc_Person_read(value, buf, sizeof buf, &age, &active), printf("lookup=%s %d %d\n", buf, age, active);
    p_Worker_lookup(worker, "", FN(on_value), FN(on_exception), 4, &job);
    if (settle("lookupNull")) printf("lookupNull=%d\n", has_value);
    p_Worker_range(worker, 5, FN(on_value), FN(on_exception), 5, &job);
    if (settle("range")) {
        printf("rangeSmall=%d\n", p_kne_suspend_readCollInt(value, ints, 2));
        print_ints("range", p_kne_suspend_readCollInt(value, ints, 8), ints);
    }
    p_Worker_tally(worker, "a\0b\0a", 3, FN(on_value), FN(on_exception), 6, &job);
    if (settle("tally")) {
        char keys[16];
        printf("tallySmall=%d\n", p_kne_suspend_readMapStringInt(value, keys, 1, ints, 8));
        int n = p_kne_suspend_readMapStringInt(value, keys, sizeof keys, ints, 8);
        print_packed("tallyKeys", n, keys);
        print_ints("tallyValues", n, ints);
    }
    p_Worker_broken(worker, "bad input", FN(on_value), FN(on_exception), 7, &job);
    settle("broken");
    p_Worker_forever(worker, FN(on_value), FN(on_exception), 8, &job);
    p_kne_cancelJob(job);
    settle("forever");
    p_kne_disposeRef(job);
    p_Tag_dispose(tag);
    p_Worker_dispose(worker);
}

static void on_next(i64 id, i64 v) {
    pthread_mutex_lock(&lock);
    if (items < 128) received[items] = v;
    items++;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}
static void end_stream(i64 id, i64 msg, int how) {
    pthread_mutex_lock(&lock);
    call_id = id, message = msg, finished = how;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}
static void on_flow_error(i64 id, i64 msg) { end_stream(id, msg, 2); }
static void on_complete(i64 id) { end_stream(id, 0, 1); }

/* Waits for the end of the stream and prints how it ended. */
static void finish(const char *name) {
    AWAIT(finished);
    printf("%s=%d", name, items);
    for (int i = 0; i < items && i < 8; i++) printf(" %lld", received[i]);
    if (finished == 1) printf(" complete %lld\n", call_id);
    else if (message == 0) printf(" cancelled %lld\n", call_id);
    else p_kne_readStringRef(message, buf, sizeof buf), p_kne_disposeRef(message), printf(" error %lld %s\n", call_id, buf);
    items = finished = 0;
}

static void flows(void) {
    i64 worker = p_Worker_new(), job = 0;
    p_Worker_ticks(worker, 5, FN(on_next), FN(on_flow_error), FN(on_complete), 1, &job);
    finish("ticks");
    p_Worker_ticks(worker, 100, FN(on_next), FN(on_flow_error), FN(on_complete), 2, &job);
    AWAIT(items >= 64);
    usleep(200000);
    printf("stalled=%d %d\n", items, finished);
    for (int i = 0; i < 36; i++) p_kne_flowCredit(job);
    finish("credited");
    p_Worker_walk(worker, 1, 2, 3, FN(on_next), FN(on_flow_error), FN(on_complete), 3, &job);
    AWAIT(finished);
    printf("walk=");
    for (int i = 0, x, y; i < items; i++) p_flowdc_Point_read(received[i], &x, &y), printf(" %d,%d", x, y);
    printf("\n");
    items = 0;
    finish("walkEnd");
    p_Worker_crowd(worker, 2, FN(on_next), FN(on_flow_error), FN(on_complete), 6, &job);
    AWAIT(finished);
    int age, active;
    p_list_Person_get(received[0], 1, buf, sizeof buf, &age, &active);
    printf("crowd=%d %s %d\n", p_list_Person_size(received[0]), buf, age);
    p_list_Person_dispose(received[0]);
    items = finished = 0;
    p_Worker_failing(worker, "pipe", FN(on_next), FN(on_flow_error), FN(on_complete), 4, &job);
    finish("failing");
    p_Worker_endless(worker, FN(on_next), FN(on_flow_error), FN(on_complete), 5, &job);
    AWAIT(items >= 3);
    p_kne_cancelJob(job);
    AWAIT(finished);
    printf("endless=%d %s\n", items >= 3, finished == 2 && message == 0 ? "cancelled" : "?");
    p_Worker_dispose(worker);
}

static void dc_lists(void) {
    i64 store = p_Store_new(), data;
    int qty, x, y;
    double price;
    char bytes[16];
    i64 list = p_Store_items(store, 3);
    printf("items=%d", p_list_Item_size(list));
    for (int i = 0; i < 3; i++) {
        p_list_Item_get(list, i, buf, sizeof buf, &data, &qty, &price);
        int len = p_kne_readByteArrayRef(data, bytes, sizeof bytes);
        p_kne_disposeRef(data);
        printf(" %s/%d/%d/%.1f", buf, len, qty, price);
    }
    p_list_Item_dispose(list);
    list = p_Store_corners(store, 5);
    printf("\ncorners=%d", p_list_Point_size(list));
    for (int i = 0; i < 3; i++) p_list_Point_get(list, i, &x, &y), printf(" %d,%d", x, y);
    p_list_Point_dispose(list);
    i64 items = p_listparam_Item_create(2);
    p_listparam_Item_add(items, "a", "\1\2", 2, 3, 1.5);
    p_listparam_Item_add(items, "b", NULL, 0, 4, 2.0);
    int len = p_Store_describe(store, items, buf, sizeof buf);
    printf("\ndescribe=%d %s\n", len, buf);
    i64 points = p_listparam_Point_create(3);
    p_listparam_Point_add(points, 1, 0);
    p_listparam_Point_add(points, 9, 9);
    p_listparam_Point_add(points, 1, 0);
    printf("spread=%d\n", p_Store_spread(store, points));
    i64 swatches = p_listparam_Swatch_create(1);
    p_listparam_Swatch_add(swatches, 2, 7);
    p_Store_set_swatches(store, swatches);
    list = p_Store_get_swatches(store);
    p_list_Swatch_get(list, 0, &x, &y);
    printf("swatches=%d %d %d\n", p_list_Swatch_size(list), x, y);
    p_list_Swatch_dispose(list);
    p_Store_dispose(store);
}

static void handles(void) {
    i64 store = p_Store_new(), ids, counts;
    int ints[8] = {7, 8, 9}, ones[2] = {1, 2}, twos[1] = {3};
    char keys[32];
    int len = p_Store_bagText(store, p_kne_wrapCollInt(ints, 3), p_kne_wrapMapStringInt("a\0b", 2, ones, 2), buf, sizeof buf);
    printf("bagText=%d %s\n", len, buf);
    p_Store_makeBag(store, 3, &ids, &counts);
    print_ints("bagIds", p_kne_suspend_readCollInt(ids, ints, 8), ints);
    int n = p_kne_suspend_readMapStringInt(counts, keys, sizeof keys, ints, 8);
    print_packed("bagKeys", n, keys);
    print_ints("bagCounts", n, ints);
    p_Store_set_tags(store, p_kne_wrapCollString("x\0yy", 2));
    print_packed("tags", p_kne_suspend_readCollString(p_Store_get_tags(store), buf, sizeof buf), buf);
    i64 rows[2] = {p_kne_wrapCollInt(ones, 2), p_kne_wrapCollInt(twos, 1)};
    printf("flatSum=%d\n", p_Store_flatSum(store, rows, 2));
    i64 longs[2] = {5000000000LL, 1}, more[1] = {2}, marks[3] = {1, 5000000000LL, 7};
    i64 sets[2] = {p_kne_wrapCollLong(longs, 2), p_kne_wrapCollLong(more, 1)};
    printf("longSum=%lld\n", p_Store_longSum(store, sets, 2));
    int on[3] = {1, 0, 1};
    len = p_Store_packText(store, p_kne_wrapCollString("z\0y", 2), p_kne_wrapMapLongBoolean(marks, 3, on, 3), buf, sizeof buf);
    printf("packText=%d %s\n", len, buf);
    int colors[3] = {2, 0, 2};
    p_Store_set_labels(store, p_kne_wrapCollEnum(colors, 3));
    print_ints("labels", p_kne_suspend_readCollEnum(p_Store_get_labels(store), ints, 8), ints);
    p_Store_set_extra(store, p_kne_wrapCollInt(ones, 2));
    p_Store_set_extra(store, 0);
    printf("extra=%d %d\n", p_Store_get_extra(store) == 0, p_kne_hasError());
    i64 group[2] = {p_kne_wrapCollInt(ones, 2), p_kne_wrapCollInt(twos, 1)};
    p_Store_set_groups(store, p_kne_wrapMapEnumNestedColl(colors, 2, group, 2));
    len = p_Store_groupText(store, buf, sizeof buf);
    printf("groups=%d %s\n", len, buf);
    p_Store_dispose(store);
}

struct person { char *name; int age, active; };
static struct person adopted;
static int add_length(int n, char *word) { return n + (int)strlen(word); }
static int label_length(i64 tag) { char label[16]; return p_Tag_get_label(tag, label, sizeof label); }
static char *reverse_tags(i64 *tags, int n) {
    static i64 out[4];
    *(int *)out = n;
    for (int i = 0; i < n && i < 3; i++) out[1 + i] = tags[n - 1 - i];
    return (char *)out;
}
static int weigh(int color, int weight) { return color * 10 + weight; }
static int park_error(int n, char *word) { p_kne_setCallbackError(42); return n; }
static char *make_person(int n) { adopted = (struct person){"kit", n, 1}; return (char *)&adopted; }

static void callbacks(void) {
    i64 store = p_Store_new();
    printf("combine=%d\n", p_Store_combine(store, 4, "abc", FN(add_length)));
    printf("parked=%d\n", p_Store_combine(store, 1, "x", FN(park_error)));
    error_state("error");
    int len = p_Store_adopt(store, 7, FN(make_person), buf, sizeof buf);
    printf("adopt=%d %s\n", len, buf);
    printf("paint=%d\n", p_Store_paint(store, FN(weigh)));
    i64 tag = p_Tag_new("four"), tags[2] = {p_Tag_new("a"), p_Tag_new("b")};
    len = p_Store_roll(store, tags, 2, FN(reverse_tags), buf, sizeof buf);
    printf("roll=%d %s\n", len, buf);
    printf("announce=%d\n", p_Store_announce(store, tag, FN(label_length)));
    p_Tag_dispose(tag);
    p_Store_dispose(store);
}

static void fn_returns(void) {
    i64 store = p_Store_new(), add10 = p_Store_adder(store, 10);
    printf("adder=%d %d\n", p_kne_invokeFn_Int_to_Int(add10, 1), p_kne_invokeFn_Int_to_Int(add10, 32));
    p_kne_disposeRef(add10);
    i64 shade = p_Store_shade(store, 1);
    printf("shade=%d %d\n", p_kne_invokeFn_Int_to_sample_Color(shade, 0), p_kne_invokeFn_Int_to_sample_Color(shade, 1));
    p_kne_disposeRef(shade);
    i64 labeler = p_Store_labeler(store), tag = p_Tag_new("t"), text = p_kne_invokeFn_sample_Labeled_to_String(labeler, tag);
    int len = p_kne_readStringRef(text, buf, sizeof buf);
    printf("labeler=%d %s\n", len, buf);
    p_kne_disposeRef(text);
    p_kne_disposeRef(labeler);
    p_Tag_dispose(tag);
    p_Store_dispose(store);
}

int main(int argc, char **argv) {
    static const struct { const char *name; void (*run)(void); } jobs[] = {
        {"runtime", runtime}, {"classes", classes}, {"properties", properties}, {"enums", enums},
        {"toplevel", toplevel}, {"extensions", extensions}, {"sealed", sealed},
        {"suspend", suspend}, {"flows", flows},
        {"dcLists", dc_lists}, {"handles", handles}, {"callbacks", callbacks}, {"fnReturns", fn_returns},
    };
    for (size_t i = 0; i < sizeof jobs / sizeof jobs[0]; i++)
        if (argc > 1 && strcmp(argv[1], jobs[i].name) == 0) { jobs[i].run(); return 0; }
    fprintf(stderr, "unknown job\n");
    return 2;
}
