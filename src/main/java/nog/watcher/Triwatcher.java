/*
 * Reads logs shaped as an array of time, user or category, and value, and checks the type of each
 * slot.
 */
package nog.watcher;

import nog.Nog;
import nog.persistence.TimeUnit;

public class Triwatcher extends UserWatcher<Object[]> {
    public Triwatcher() {
        super();
    }

    public Triwatcher(TimeUnit... _timeWindow) {
        super(_timeWindow);
    }

    @Override
    protected long time(Object[] log) {
        // Only Long or Integer is accepted, so a Double timestamp is rejected even though it is a
        // Number.
        if(!(log[0] instanceof Long) && !(log[0] instanceof Integer))
            throw new Nog.InvalidDataType();

        return ((Number)log[0]).longValue();
    }

    @Override
    protected String userIdOrCategory(Object[] log) {
        if(!(log[1] instanceof String) && !(log[1] instanceof Integer))
            throw new Nog.InvalidDataType();

        // An Integer id becomes its decimal string, so 42 and "42" map to the same key.
        return ""+log[1];
    }

    @Override
    protected double data(Object[] log) {
        if(!(log[2] instanceof Number))
            throw new Nog.InvalidDataType();
        return ((Number)log[2]).doubleValue();
    }
}
