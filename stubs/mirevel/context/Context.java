// Stand-in for the mirevel engine, which no registry serves: only what this project calls.
package mirevel.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** Instances by type, per thread: a stack for each type, and a seeded one for when it is empty. */
public final class Context {

    private static final ThreadLocal<Map<Class<?>, Deque<Object>>> STACKS = ThreadLocal.withInitial(HashMap::new);

    private static final ThreadLocal<Map<Class<?>, Object>> SEEDS = ThreadLocal.withInitial(HashMap::new);

    private Context() {
    }

    public static <T> void pushInstance(Class<T> type, T instance) {
        STACKS.get().computeIfAbsent(type, k -> new ArrayDeque<>()).push(instance);
    }

    public static <T> T popInstance(Class<T> type) {
        return type.cast(STACKS.get().get(type).pop());
    }

    public static <T> T peekInstance(Class<T> type) {
        Deque<Object> stack = STACKS.get().get(type);
        return type.cast(stack == null || stack.isEmpty() ? SEEDS.get().get(type) : stack.peek());
    }

    public static <T> void seed(Class<T> type, T instance) {
        SEEDS.get().put(type, instance);
    }
}
