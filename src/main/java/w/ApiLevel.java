package w;

import android.os.Build;

public final class ApiLevel {
    public static final Integer version = Build.VERSION.SDK_INT;
}
