/* The C caller of the native end-to-end test: runs one job against libsample and prints what the
 * bridges give back, one "name=value" line each. */
#include <limits.h>
#include <stdio.h>
#include <string.h>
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
    i64 made = p_Calc_makeTag(calc, "x");
    len = p_Tag_get_label(made, buf, sizeof buf);
    printf("makeTag=%d %s\n", len, buf);
    p_Tag_dispose(tag);
    p_Tag_dispose(made);
    char bytes[3] = {1, 2, 3};
    len = p_Calc_reversed(calc, bytes, 3, buf, sizeof buf);
    printf("reversed=%d %d %d %d\n", len, buf[0], buf[1], buf[2]);
    len = p_Calc_maybeBytes(calc, 2, buf, sizeof buf);
    printf("maybeBytes=%d %d %d %d\n", len, buf[0], buf[1], p_Calc_maybeBytes(calc, -1, buf, sizeof buf));
    int ints[8];
    print_ints("squares", p_Calc_squares(calc, 4, ints, 8), ints);
    print_packed("words", p_Calc_words(calc, "a bb ccc", buf, sizeof buf), buf);
    char keys[64];
    int n = p_Calc_counts(calc, "x\0y\0x", 3, keys, sizeof keys, ints, 8);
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
    int len = p_Calc_get_title(calc, buf, sizeof buf);
    printf("title=%d %s\n", len, buf);
    len = p_Calc_companion_describe("x", 1, buf, sizeof buf);
    printf("describe=%d %s\n", len, buf);
    len = p_Calc_companion_describe("y", 0, buf, sizeof buf);
    printf("describe=%d %s\n", len, buf);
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

int main(int argc, char **argv) {
    static const struct { const char *name; void (*run)(void); } jobs[] = {
        {"runtime", runtime}, {"classes", classes}, {"properties", properties}, {"enums", enums},
        {"toplevel", toplevel}, {"extensions", extensions}, {"sealed", sealed},
    };
    for (size_t i = 0; i < sizeof jobs / sizeof jobs[0]; i++)
        if (argc > 1 && strcmp(argv[1], jobs[i].name) == 0) { jobs[i].run(); return 0; }
    fprintf(stderr, "unknown job\n");
    return 2;
}
