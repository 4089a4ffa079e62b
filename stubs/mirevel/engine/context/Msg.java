// Stand-in for the mirevel engine, which no registry serves: only what this project calls.
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The message that this thread handles: its id and its temporary fields. */
public final class Msg {

    private static final ThreadLocal<Msg> CURRENT = ThreadLocal.withInitial(Msg::new);

    private final String id = UUID.randomUUID().toString();

    private final Map<String, Object> tmp = new HashMap<>();

    private Msg() {
    }

    public static Object getTmp(String name) {
        return CURRENT.get().tmp.get(name);
    }

    public static void setTmp(String name, Object value) {
        CURRENT.get().tmp.put(name, value);
    }

    public static String getMessageId() {
        return CURRENT.get().id;
    }
}
