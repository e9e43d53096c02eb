/*
 * Fixed UTC buckets of an hour, day and month: snap truncates an epoch-millisecond timestamp to
 * its bucket start, next returns the following bucket start in milliseconds, and minimumInterval
 * gives the shortest possible bucket length.
 */
package nog.persistence;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

public enum  TimeUnit {
  Hour {
    @Override
    LocalDateTime snap(long utc) {
      LocalDateTime date = convert(utc);
      return date.withMinute(0).withSecond(0).withNano(0);
    }

    @Override
    public long minimumInterval() {
      // 3,600,000 ms; Day gives 86,400,000 and Month 28 days, the shortest month.
      return 1000L * 60 * 60;
    }

    @Override
    protected long next(LocalDateTime converted) {
      return converted.plusHours(1).toEpochSecond(ZoneOffset.UTC) * 1000;
    }
  },
  Day {
    @Override
    LocalDateTime snap(long utc) {
      LocalDateTime date = convert(utc);
      return date.withHour(0).withMinute(0).withSecond(0);
    }

    @Override
    public long minimumInterval() {
      return TimeUnit.Hour.minimumInterval() * 24;
    }

    @Override
    protected long next(LocalDateTime converted) {
      return converted.plusDays(1).toEpochSecond(ZoneOffset.UTC) * 1000;
    }
  },
  Month {
    @Override
    LocalDateTime snap(long utc) {
      // Day's truncation followed by day 1, so the 17th at 15:00 becomes the 1st at 00:00.
      return Day.snap(utc).withDayOfMonth(1);
    }

    @Override
    public long minimumInterval() {
      return 28 * Day.minimumInterval();
    }

    @Override
    protected long next(LocalDateTime converted) {
      // plusMonths clamps to a month's last day when needed; starts from snap are day 1, so no
      // clamping happens there.
      return converted.plusMonths(1).toEpochSecond(ZoneOffset.UTC) * 1000;
    }
  };

  private static LocalDateTime convert(long utc) {
    // Integer division drops the milliseconds, so sub-second parts never reach snap or next.
    return LocalDateTime.ofEpochSecond(utc / 1000, 0, ZoneOffset.UTC);
  }

  abstract LocalDateTime snap(long utc);

  public abstract long minimumInterval();

  public static long next(long time, TimeUnit interval) {
    return interval.next(convert(time));
  }

  protected abstract long next(LocalDateTime converted);
}
