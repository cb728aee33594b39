// Stand-in for the chat-UI kit's DateFormatter (the kit is served by no registry): date templates,
// day tests and the Formatter callback the adapters take.
package tz.co.hosannahighertech.messagekit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {

    public enum Template {
        STRING_DAY_MONTH_YEAR("d MMMM yyyy"), STRING_DAY_MONTH("d MMMM"), TIME("HH:mm");

        private final String sPattern;

        Template(String sPattern) {
            this.sPattern = sPattern;
        }
    }

    public interface Formatter {
        String format(Date date);
    }

    /**
     * A null date makes SimpleDateFormat throw in this stub, unlike the kit's DateFormatter, which
     * returns an empty string.
     */
    public static String format(Date date, Template template) {
        return new SimpleDateFormat(template.sPattern, Locale.getDefault()).format(date);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        return key(date1, "yyyyDDD").equals(key(date2, "yyyyDDD"));
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    public static boolean isYesterday(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, cal.getTime());
    }

    public static boolean isCurrentYear(Date date) {
        return key(date, "yyyy").equals(key(new Date(), "yyyy"));
    }

    private static String key(Date date, String sPattern) {
        return new SimpleDateFormat(sPattern, Locale.US).format(date);
    }
}
