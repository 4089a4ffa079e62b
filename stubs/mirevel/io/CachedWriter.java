// Stand-in for the mirevel engine, which no registry serves: only what this project calls.
package mirevel.io;

import java.io.IOException;
import java.io.StringWriter;

/** Keeps all that is written; close() hands it over to doClose(). */
public abstract class CachedWriter extends StringWriter {

    public String getString() {
        return toString();
    }

    @Override
    public void close() throws IOException {
        doClose();
    }

    protected abstract void doClose() throws IOException;
}
