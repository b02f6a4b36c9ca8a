package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUtils {

    private static final AtomicInteger lastId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000000));

    /**
     * A new id on every call, digits only, that fits in an int.
     */
    public static String generateId() {
        return Integer.toString(lastId.incrementAndGet() & Integer.MAX_VALUE);
    }

    /**
     * The current time as yyyyMMddHHmmss, fit for a file name.
     */
    public static String timestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
