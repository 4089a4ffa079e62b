// Stand-in for the mirevel engine, which no registry serves: only what this project calls.
package mirevel.engine.context;

import java.util.ArrayDeque;
import java.util.Deque;

import org.dom4j.Element;

/** The message tree of this thread's message: elements pushed on it, the last one on top. */
public final class Xml {

    private static final ThreadLocal<Deque<Element>> TREE = new ThreadLocal<>();

    private Xml() {
    }

    public static void begin() {
        TREE.set(new ArrayDeque<>());
    }

    public static void push(Element element) {
        TREE.get().push(element);
    }

    public static Element peek() {
        Deque<Element> tree = TREE.get();
        return tree == null ? null : tree.peek();
    }
}
