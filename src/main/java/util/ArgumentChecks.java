package util;

import kotlin.jvm.internal.Intrinsics;

/** The null checks that Kotlin makes on a lambda's parameters, then an equals. */
public final class ArgumentChecks {
    private ArgumentChecks() {}

    public static boolean checkParametersAndCompare(Object first, String firstName, Object second, String secondName, Object a, Object b) {
        Intrinsics.checkNotNullParameter(first, firstName);
        Intrinsics.checkNotNullParameter(second, secondName);
        return Intrinsics.areEqual(a, b);
    }
}
