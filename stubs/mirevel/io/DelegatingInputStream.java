// Stand-in for the mirevel engine, which no registry serves: only what this project calls.
package mirevel.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/** Reads from the stream it is given, at construction or later. */
public class DelegatingInputStream extends FilterInputStream {

    public DelegatingInputStream(InputStream in) {
        super(in);
    }

    public void setInputStream(InputStream in) {
        this.in = in;
    }
}
