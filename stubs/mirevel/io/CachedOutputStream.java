// Stand-in for the mirevel engine, which no registry serves: only what this project calls.
package mirevel.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Keeps all that is written; close() hands it over to doClose(). */
public abstract class CachedOutputStream extends ByteArrayOutputStream {

    public byte[] getBytes() {
        return toByteArray();
    }

    @Override
    public void close() throws IOException {
        doClose();
    }

    protected abstract void doClose() throws IOException;
}
