// Stand-in for the mirevel engine, which no registry serves: only what this project calls.
package mirevel.interceptor;

import java.util.concurrent.Callable;

/** A step of a flow: call() runs it. */
public interface Interceptor extends Callable<Object> {
}
