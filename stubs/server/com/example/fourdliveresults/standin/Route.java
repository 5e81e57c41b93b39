// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import java.util.Map;

/**
 * One server path. It returns the inner "data" object of the reply; StandInServer adds the common
 * fields (link, appversion, device) and wraps it as {"data": {...}}.
 */
public interface Route {
    Map<String, Object> handle(Form form);
}
