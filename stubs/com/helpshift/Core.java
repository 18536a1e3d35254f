// Stand-in for the Helpshift support SDK's Core (the support service it talks to can't be reached here): records what reaches it; every call is logged
// (tag Core, "method(args)", a Context shown as "context") and kept in `calls`.
package com.helpshift;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class Core {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("Core", s);
    }

    private Core() {}
    public static void login(String identifier, String name, String email) { log("login", identifier, name, email); }
    public static void setNameAndEmail(String name, String email) { log("setNameAndEmail", name, email); }
}
